// Stand-in for the task add-on's status (board column) service: statuses are rows of the platform's database.
package org.welvelix.task.service;

import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.task.domain.Project;
import org.welvelix.task.domain.Status;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;

public class StatusService extends TaskStore {

  /** The columns a new project starts with. */
  public static final List<String> INITIAL_STATUSES = List.of("ToDo", "InProgress", "WaitingOn", "Done");

  public StatusService(EntityManagerService entityManagerService) {
    super(entityManagerService);
  }

  /** The columns of a project, in their rank order. */
  public List<StatusDto> getStatuses(long projectId) {
    return inTransaction(em -> em.createQuery("SELECT s FROM Status s WHERE s.project.id = :projectId ORDER BY s.rank, s.id",
                                              Status.class)
                                 .setParameter("projectId", projectId)
                                 .getResultList()
                                 .stream()
                                 .map(TaskStore::toDto)
                                 .toList());
  }

  /** The first column of a project, or null without column. */
  public StatusDto getDefaultStatus(long projectId) {
    List<StatusDto> statuses = getStatuses(projectId);
    return statuses.isEmpty() ? null : statuses.get(0);
  }

  /** Adds a column after the project's last one. */
  public StatusDto createStatus(ProjectDto project, String name) {
    int rank = getStatuses(project.getId()).size();
    return inTransaction(em -> {
      Status status = new Status();
      status.setName(name);
      status.setRank(rank);
      status.setProject(em.find(Project.class, project.getId()));
      em.persist(status);
      em.flush();
      return toDto(status);
    });
  }

  public List<StatusDto> createInitialStatuses(ProjectDto project) {
    return INITIAL_STATUSES.stream().map(name -> createStatus(project, name)).toList();
  }
}
