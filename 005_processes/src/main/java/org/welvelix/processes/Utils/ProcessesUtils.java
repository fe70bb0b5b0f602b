package org.welvelix.processes.Utils;

import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;

/** Helpers of the processes add-on. */
public final class ProcessesUtils {

  private ProcessesUtils() {
  }

  /**
   * @return the space named by a "role:/spaces/..." entry among the managers of the project, null for an unknown
   *         project or one managed by no space
   */
  public static Space getProjectParentSpace(ProjectService projectService, SpaceService spaceService, long projectId) {
    ProjectDto project;
    try {
      project = projectService.getProject(projectId);
    } catch (EntityNotFoundException e) {
      return null;
    }
    if (project == null || project.getManager() == null) {
      return null;
    }
    for (String manager : project.getManager()) {
      int colon = manager.indexOf(':');
      if (colon > 0 && manager.startsWith("/spaces/", colon + 1)) {
        Space space = spaceService.getSpaceByGroupId(manager.substring(colon + 1));
        if (space != null) {
          return space;
        }
      }
    }
    return null;
  }
}
