package org.welvelix.processes.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;

/** Helpers of the processes: the space of a project, the icon of a process. */
public final class ProcessesUtils {

  public static final int      ICON_MAX_LENGTH = 100;

  /** Icon classes, such as "fas fa-cog": letters, digits, hyphens and spaces. */
  private static final Pattern ICON_CLASSES    = Pattern.compile("[A-Za-z0-9 -]+");

  private ProcessesUtils() {
  }

  /** The space that manages a task project, named by a "role:group" entry of its managers; null when none. */
  public static Space getProjectParentSpace(ProjectService projectService, SpaceService spaceService, long projectId) {
    try {
      ProjectDto project = projectService.getProject(projectId);
      return project == null ? null : getSpace(spaceService, project.getManager());
    } catch (EntityNotFoundException e) {
      return null;
    }
  }

  /** The first space named by one of the "role:group" permission expressions; plain user names are skipped. */
  public static Space getSpace(SpaceService spaceService, Collection<String> permissions) {
    if (permissions == null) {
      return null;
    }
    for (String permission : permissions) {
      int separator = permission.indexOf(':');
      Space space = separator < 0 ? null : spaceService.getSpaceByGroupId(permission.substring(separator + 1));
      if (space != null) {
        return space;
      }
    }
    return null;
  }

  /** Whether the text is a font icon's classes, one of them "fa-...", and nothing else. */
  public static boolean isProcessIcon(String icon) {
    return icon != null && icon.length() <= ICON_MAX_LENGTH && ICON_CLASSES.matcher(icon).matches()
        && Arrays.stream(icon.split(" ")).anyMatch(iconClass -> iconClass.startsWith("fa-"));
  }
}
