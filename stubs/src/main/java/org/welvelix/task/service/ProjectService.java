// Stand-in for the task add-on's project service.
package org.welvelix.task.service;

import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;

public interface ProjectService {

  ProjectDto getProject(long projectId) throws EntityNotFoundException;
}
