// Stand-in helper of the task add-on's services: runs a unit of work on the platform's entity manager, in the
// caller's transaction or else in its own.
package org.welvelix.task.service;

import java.util.HashSet;
import java.util.function.Function;

import jakarta.persistence.EntityManager;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.task.domain.Project;
import org.welvelix.task.domain.Status;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;

abstract class TaskStore {

  private final EntityManagerService entityManagerService;

  TaskStore(EntityManagerService entityManagerService) {
    this.entityManagerService = entityManagerService;
  }

  <T> T inTransaction(Function<EntityManager, T> work) {
    return EntityManagerService.inTransaction(entityManagerService.getEntityManager(), work);
  }

  static ProjectDto toDto(Project project) {
    if (project == null) {
      return null;
    }
    ProjectDto dto = new ProjectDto();
    dto.setId(project.getId());
    dto.setName(project.getName());
    dto.setDescription(project.getDescription());
    dto.setManager(new HashSet<>(project.getManager()));
    dto.setParticipator(new HashSet<>(project.getParticipator()));
    return dto;
  }

  static StatusDto toDto(Status status) {
    if (status == null) {
      return null;
    }
    StatusDto dto = new StatusDto();
    dto.setId(status.getId());
    dto.setName(status.getName());
    dto.setRank(status.getRank());
    dto.setProject(toDto(status.getProject()));
    return dto;
  }
}
