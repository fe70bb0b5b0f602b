/*
 * Plugs processes into the category service, which it registers with after construction. Access
 * and edit rights come from the ProcessPermission of the process as fetched for the user's
 * identity. A non-numeric id, a blank user name, a missing identity or process, or an
 * IllegalAccessException from the service each end in a refusal or an empty list. getObject
 * rewrites numeric ids into their canonical form, so the same process isn't filed under two
 * different ids.
 */
package org.welvelix.processes.category;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.processes.constant.ProcessCategories;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

import io.meeds.social.category.model.CategoryObject;
import io.meeds.social.category.plugin.CategoryPlugin;
import io.meeds.social.category.service.CategoryPluginService;
import jakarta.annotation.PostConstruct;

/** The categories of the processes: seen by who sees the process, changed by who edits it. */
public class ProcessCategoryPlugin implements CategoryPlugin {

  private final ProcessesService      processesService;

  private final IdentityManager       identityManager;

  private final CategoryPluginService categoryPluginService;

  public ProcessCategoryPlugin(ProcessesService processesService,
                               IdentityManager identityManager,
                               CategoryPluginService categoryPluginService) {
    this.processesService = processesService;
    this.identityManager = identityManager;
    this.categoryPluginService = categoryPluginService;
  }

  @PostConstruct
  public void init() {
    // Registering here, instead of in the constructor, runs only after construction has finished.
    categoryPluginService.addPlugin(this);
  }

  @Override
  public String getType() {
    return ProcessCategories.OBJECT_TYPE;
  }

  @Override
  public boolean canAccess(String objectId, String username) {
    ProcessPermission acl = getPermission(objectId, username);
    // Being able to add a request is enough to see the process's categories, even without access.
    return acl != null && (acl.isCanAccess() || acl.isCanAddRequest());
  }

  @Override
  public boolean canEdit(String objectId, String username) {
    ProcessPermission acl = getPermission(objectId, username);
    return acl != null && acl.isCanEdit();
  }

  @Override
  public List<Long> getCategoryIds() {
    // With no user given, no categories are returned.
    return List.of();
  }

  @Override
  public List<Long> getCategoryIds(long spaceId) {
    return List.of();
  }

  /** The categories of the processes the user sees, whatever the space. */
  @Override
  public List<Long> getCategoryIds(long spaceId, String username) {
    // The spaceId argument isn't used: the categories depend only on the user.
    Long identityId = getIdentityId(username);
    try {
      return identityId == null ? List.of() : processesService.getCategoryIds(identityId);
    } catch (IllegalAccessException e) {
      return List.of();
    }
  }

  /** A process is filed under its canonical id ("57" for "057" or " 57 "). */
  @Override
  public CategoryObject getObject(CategoryObject object) {
    String id = StringUtils.trimToEmpty(object.getId());
    // Up to 18 digits always fits in a long, so parseLong can't overflow. A signed id such as
    // "-5", or any other type, is returned unchanged.
    if (!getType().equals(object.getType()) || !id.matches("\\d{1,18}")) {
      return object;
    }
    // For example, "057" and " 57 " both become "57".
    String canonical = String.valueOf(Long.parseLong(id));
    // An id that is already canonical returns the same object, so only a changed id creates a new
    // one.
    return canonical.equals(object.getId()) ? object
                                            : new CategoryObject(object.getType(), canonical, object.getParentId(),
                                                                 object.getSpaceId());
  }

  private ProcessPermission getPermission(String objectId, String username) {
    // The id is checked before the identity lookup, so a malformed id never triggers one.
    Long identityId = objectId != null && objectId.matches("\\d{1,18}") ? getIdentityId(username) : null;
    if (identityId == null) {
      return null;
    }
    try {
      WorkFlow workFlow = processesService.getWorkFlow(Long.parseLong(objectId), identityId);
      return workFlow == null ? null : workFlow.getAcl();
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  private Long getIdentityId(String username) {
    // A blank user name skips the lookup; if the identity manager returns null, the result is also
    // null.
    Identity identity = StringUtils.isBlank(username) ? null : identityManager.getOrCreateUserIdentity(username);
    return identity == null ? null : Long.valueOf(identity.getId());
  }
}
