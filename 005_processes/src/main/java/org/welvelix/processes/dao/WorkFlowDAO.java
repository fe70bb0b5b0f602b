package org.welvelix.processes.dao;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.processes.entity.WorkFlowEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

/** The processes. */
public class WorkFlowDAO extends GenericDAOJPAImpl<WorkFlowEntity, Long> {

  /**
   * The processes whose title holds the text, enabled or not, among the ids, managed by the space, by title; a null
   * criterion doesn't filter.
   */
  public List<WorkFlowEntity> findWorkFlows(String text, Boolean enabled, List<Long> ids, Long spaceId) {
    if (ids != null && ids.isEmpty()) {
      return List.of();
    }
    EntityManager entityManager = getEntityManager();
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<WorkFlowEntity> query = cb.createQuery(WorkFlowEntity.class);
    Root<WorkFlowEntity> workFlow = query.from(WorkFlowEntity.class);
    List<Predicate> where = new ArrayList<>();
    if (text != null && !text.isBlank()) {
      where.add(cb.like(cb.lower(workFlow.get("title")), "%" + text.trim().toLowerCase() + "%"));
    }
    if (enabled != null) {
      where.add(cb.equal(workFlow.get("enabled"), enabled));
    }
    if (ids != null) {
      where.add(workFlow.get("id").in(ids));
    }
    if (spaceId != null) {
      where.add(cb.equal(workFlow.get("spaceId"), spaceId));
    }
    query.select(workFlow)
         .where(where.toArray(Predicate[]::new))
         .orderBy(cb.asc(workFlow.get("title")), cb.asc(workFlow.get("id")));
    return entityManager.createQuery(query).getResultList();
  }

  /** Rows [project id, process id, title] of the space's processes feeding the projects, by title. */
  public List<Object[]> findProcessesOfProjects(List<Long> projectIds, long spaceId) {
    if (projectIds.isEmpty()) {
      return List.of();
    }
    return getEntityManager().createQuery("SELECT w.projectId, w.id, w.title FROM WorkFlowEntity w"
        + " WHERE w.projectId IN :projectIds AND w.spaceId = :spaceId ORDER BY w.title", Object[].class)
                             .setParameter("projectIds", projectIds)
                             .setParameter("spaceId", spaceId)
                             .getResultList();
  }

  /** The first process (lowest id) feeding the project, or null. */
  public WorkFlowEntity getWorkFlowByProjectId(long projectId) {
    return getEntityManager().createQuery("SELECT w FROM WorkFlowEntity w WHERE w.projectId = :projectId ORDER BY w.id",
                                          WorkFlowEntity.class)
                             .setParameter("projectId", projectId)
                             .setMaxResults(1)
                             .getResultStream()
                             .findFirst()
                             .orElse(null);
  }

  /** Every process feeding the project, by id. */
  public List<Long> findWorkFlowIdsByProjectId(long projectId) {
    return getEntityManager().createQuery("SELECT w.id FROM WorkFlowEntity w WHERE w.projectId = :projectId ORDER BY w.id",
                                          Long.class)
                             .setParameter("projectId", projectId)
                             .getResultList();
  }

  /** Marks the process's project move as pending from now on, as a new move request. */
  public void requestMove(long workFlowId, String requestedBy, long now) {
    write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.projectMovePending = TRUE,"
        + " w.moveSeq = w.moveSeq + 1, w.moveAttempts = 0, w.moveNextAttempt = :now, w.moveRequestedBy = :requestedBy"
        + " WHERE w.id = :id")
                                        .setParameter("now", now)
                                        .setParameter("requestedBy", requestedBy)
                                        .setParameter("id", workFlowId)
                                        .executeUpdate());
  }
}
