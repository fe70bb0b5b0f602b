/*
 * Decides who may read and who may change the translations of a process by reading the process's
 * permission for the user. Both checks build on getPermission, which turns the username into a
 * social identity and loads the process as that identity. Reading is allowed when the user can see
 * the process or add requests to it, and writing only when the user can edit it. No audience or
 * space is reported for a process.
 */
package org.welvelix.processes.plugin;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessTranslationService;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

import io.meeds.social.translation.plugin.TranslationPlugin;

/** The translations of a process are read by who sees the process and written by who edits it. */
public class ProcessTranslationPlugin extends TranslationPlugin {

  /**
   * Resolved on each call through get(), never kept in a field.
   */
  private final Supplier<ProcessesService> processesService;

  private final Supplier<IdentityManager>  identityManager;

  /** For the kernel: the services are looked up at each permission check. */
  public ProcessTranslationPlugin() {
    this(() -> CommonsUtils.getService(ProcessesService.class), () -> CommonsUtils.getService(IdentityManager.class));
  }

  ProcessTranslationPlugin(Supplier<ProcessesService> processesService, Supplier<IdentityManager> identityManager) {
    this.processesService = processesService;
    this.identityManager = identityManager;
  }

  @Override
  public String getObjectType() {
    return ProcessTranslationService.OBJECT_TYPE;
  }

  @Override
  public boolean hasAccessPermission(String objectId, String username) throws ObjectNotFoundException {
    ProcessPermission acl = getPermission(objectId, username);
    // A null permission denies both reading and writing. Either flag grants reading, so a user who
    // may only add requests still reads the translations.
    return acl != null && (acl.isCanAccess() || acl.isCanAddRequest());
  }

  @Override
  public boolean hasEditPermission(String objectId, String username) throws ObjectNotFoundException {
    ProcessPermission acl = getPermission(objectId, username);
    return acl != null && acl.isCanEdit();
  }

  @Override
  public long getAudienceId(String objectId) {
    // Always 0; access here goes only by the two permission checks.
    return 0;
  }

  @Override
  public long getSpaceId(String objectId) {
    return 0;
  }

  /** The user's permission on the process; null for an unknown user or one who may not see it. */
  private ProcessPermission getPermission(String objectId, String username) throws ObjectNotFoundException {
    // A blank username yields no identity, and the identity manager is not called for it.
    Identity identity = StringUtils.isBlank(username) ? null : identityManager.get().getOrCreateUserIdentity(username);
    if (identity == null) {
      return null;
    }
    WorkFlow workFlow;
    try {
      // Both ids are parsed from strings. A non-numeric process id such as "abc" becomes the
      // ObjectNotFoundException "No process abc" instead of a NumberFormatException.
      workFlow = processesService.get().getWorkFlow(Long.parseLong(objectId), Long.parseLong(identity.getId()));
    } catch (NumberFormatException e) {
      throw new ObjectNotFoundException("No process " + objectId);
    } catch (IllegalAccessException e) {
      // A reader who may not see the process is denied rather than given an exception.
      return null;
    }
    // A null process means the id is unknown.
    if (workFlow == null) {
      throw new ObjectNotFoundException("No process " + objectId);
    }
    return workFlow.getAcl();
  }
}
