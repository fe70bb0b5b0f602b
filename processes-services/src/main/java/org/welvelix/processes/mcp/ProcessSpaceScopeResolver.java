package org.welvelix.processes.mcp;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Maps a Process to its space, so the MCP endpoint can enforce space
 * membership on process-scoped exposures.
 * <p>
 * A WorkFlow belongs to a Project whose managers are permission expressions
 * {@code role:<groupId>}. The governing space is derived only when the
 * Project has <strong>exactly one</strong> manager group and it maps to a known space,
 * so the process scope can never admit members of a distinct second space. Any
 * unavailable mapping collapses to {@code null}, which denies.
 */
@Service("processSpaceScopeResolver")
@Profile("mcp-server")
public class ProcessSpaceScopeResolver implements SpaceScopeResolver {

  public static final String NAME = "process";

  private static final Log LOG                = ExoLogger.getLogger(ProcessSpaceScopeResolver.class);

  private static final String SPACES_PREFIX   = "/spaces/";

  private final ProcessesService processesService;

  private final ProjectService   projectService;

  private final SpaceService     spaceService;

  public ProcessSpaceScopeResolver(ProcessesService processesService,
                                   ProjectService projectService,
                                   SpaceService spaceService) {
    this.processesService = processesService;
    this.projectService = projectService;
    this.spaceService = spaceService;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Long spaceOf(String objectId) {
    // StringUtils.isNumeric rejects null, empty, signs and decimal points, so only plain digit
    // strings reach Long.parseLong; a digit string too long for a long still throws and is caught
    // below.
    if (!StringUtils.isNumeric(objectId)) {
      return null;
    }
    try {
      // The null second argument is passed as is to getWorkFlow; any IllegalAccessException it
      // raises is treated like a missing process.
      WorkFlow workFlow = processesService.getWorkFlow(Long.parseLong(objectId), null);
      return workFlow == null ? null : spaceOfProject(workFlow.getProjectId());
    } catch (IllegalAccessException | RuntimeException e) {
      LOG.debug("The space of process '{}' couldn't be read", objectId, e);
      return null;
    }
  }

  /**
   * Resolves a Project to the single space governing it, or {@code null} when the
   * Project is missing, does not have exactly one distinct manager group, or its
   * manager group is unknown or not space-scoped.
   */
  public Long spaceOfProject(long projectId) {
    ProjectDto project;
    try {
      project = projectService.getProject(projectId);
    } catch (EntityNotFoundException e) {
      return null;
    }
    // Collecting into a Set merges duplicate managers, so "manager:/spaces/a" and
    // "member:/spaces/a" count as one group.
    Set<String> groupIds = project == null || project.getManager() == null
                           ? Set.of()
                           : project.getManager().stream()
                                    .map(ProcessSpaceScopeResolver::groupIdOf)
                                    .collect(Collectors.toSet());
    // Require exactly one distinct manager group so a process scope can only
    // ever admit members of a single space.
    if (groupIds.size() != 1) {
      return null;
    }
    String groupId = groupIds.iterator().next();
    // Only groups under /spaces/ can map to a space; platform groups such as /platform/users are
    // refused here without a lookup.
    if (!groupId.startsWith(SPACES_PREFIX)) {
      return null;
    }
    Space space = spaceService.getSpaceByGroupId(groupId);
    // A space id that is not a plain digit string yields null instead of a NumberFormatException.
    return space != null && StringUtils.isNumeric(space.getId()) ? Long.valueOf(space.getId()) : null;
  }

  /**
   * Extracts the group id from a permission expression of the form
   * "{@code role}{@code :}{@code groupId}". A null expression or one without a colon
   * yields the empty string, which is not space-scoped, so
   * {@link #spaceOfProject(long)} denies.
   */
  private static String groupIdOf(String permission) {
    int index = permission == null ? -1 : permission.indexOf(':');
    // For "manager:/spaces/a" the colon is at index 7, so the group id is "/spaces/a"; only the
    // first colon splits.
    return index < 0 ? "" : permission.substring(index + 1);
  }

}
