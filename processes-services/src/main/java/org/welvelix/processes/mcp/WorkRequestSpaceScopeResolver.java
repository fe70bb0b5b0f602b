package org.welvelix.processes.mcp;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Maps a Work Request to its space, so the MCP endpoint can enforce space
 * membership on request-scoped exposures.
 * <p>
 * A Work Request is scoped through the Process of its Project, so this
 * resolver derives the space of that Project with {@link ProcessSpaceScopeResolver}.
 * Every unavailable mapping collapses to {@code null}, which denies.
 */
@Service("workRequestSpaceScopeResolver")
@Profile("mcp-server")
public class WorkRequestSpaceScopeResolver implements SpaceScopeResolver {

  /**
   * This name is what getName reports for this resolver.
   */
  public static final String   NAME = "work_request";

  private static final Log     LOG  = ExoLogger.getLogger(WorkRequestSpaceScopeResolver.class);

  private final ProcessesService       processesService;

  /**
   * Reused so a request follows exactly the same single-manager-group rule as its process.
   */
  private final ProcessSpaceScopeResolver processSpaceScopeResolver;

  public WorkRequestSpaceScopeResolver(ProcessesService processesService,
                                       ProcessSpaceScopeResolver processSpaceScopeResolver) {
    this.processesService = processesService;
    this.processSpaceScopeResolver = processSpaceScopeResolver;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Long spaceOf(String objectId) {
    // Non-digit ids are denied before any lookup, matching ProcessSpaceScopeResolver.
    if (!StringUtils.isNumeric(objectId)) {
      return null;
    }
    try {
      Work work = processesService.getWorkById(Long.parseLong(objectId));
      // A request is only scoped when its project id is positive and that project actually carries
      // a process; a Work in a project with no WorkFlow is denied.
      if (work == null || work.getProjectId() <= 0
          || processesService.getWorkFlowByProjectId(work.getProjectId()) == null) {
        return null;
      }
      return processSpaceScopeResolver.spaceOfProject(work.getProjectId());
    } catch (RuntimeException e) {
      LOG.debug("The space of request '{}' couldn't be read", objectId, e);
      return null;
    }
  }

}
