// Stand-in for the task add-on's project service: projects are rows of the platform's database.
package org.welvelix.task.service;

import java.util.HashSet;
import java.util.List;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.TypedQuery;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.domain.Project;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;

public class ProjectService extends TaskStore {

  public ProjectService(EntityManagerService entityManagerService) {
    super(entityManagerService);
  }

  public ProjectDto getProject(long projectId) throws EntityNotFoundException {
    ProjectDto project = inTransaction(em -> toDto(em.find(Project.class, projectId)));
    if (project == null) {
      throw new EntityNotFoundException(projectId, ProjectDto.class);
    }
    return project;
  }

  public ProjectDto createProject(ProjectDto dto) {
    return inTransaction(em -> {
      Project project = new Project();
      project.setName(dto.getName());
      project.setDescription(dto.getDescription());
      project.setManager(dto.getManager() == null ? new HashSet<>() : new HashSet<>(dto.getManager()));
      project.setParticipator(dto.getParticipator() == null ? new HashSet<>() : new HashSet<>(dto.getParticipator()));
      em.persist(project);
      em.flush();
      return toDto(project);
    });
  }

  /**
   * The projects managed or joined by one of the memberships ("role:groupId" or a user name), whose name holds the
   * keyword when one is given; a limit of 0 or less reads them all.
   */
  public List<ProjectDto> findProjects(List<String> memberships, String keyword, OrderBy orderBy, int offset, int limit) {
    return inTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Project> query = cb.createQuery(Project.class);
      Root<Project> root = query.from(Project.class);
      var predicate = cb.or(root.join("manager", jakarta.persistence.criteria.JoinType.LEFT).in(memberships),
                            root.join("participator", jakarta.persistence.criteria.JoinType.LEFT).in(memberships));
      if (keyword != null && !keyword.isBlank()) {
        predicate = cb.and(predicate, cb.like(cb.lower(root.get("name")), "%" + keyword.toLowerCase() + "%"));
      }
      query.select(root).distinct(true).where(predicate);
      if (orderBy != null) {
        query.orderBy(orderBy.isAscending() ? cb.asc(root.get(orderBy.getFieldName()))
                                            : cb.desc(root.get(orderBy.getFieldName())));
      }
      TypedQuery<Project> typed = em.createQuery(query).setFirstResult(offset);
      if (limit > 0) {
        typed.setMaxResults(limit);
      }
      return typed.getResultList().stream().map(TaskStore::toDto).toList();
    });
  }
}
