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

  /** A pending move whose next attempt has come and that no live claim holds. */
  private static final String DUE_MOVE = " w.projectMovePending = TRUE AND w.moveNextAttempt IS NOT NULL"
      + " AND w.moveNextAttempt <= :now AND (w.moveOwner IS NULL OR w.moveLeaseUntil IS NULL OR w.moveLeaseUntil < :now)";

  /** The owner's claim on the move of a process, as requested by the move sequence number. */
  private static final String OWNED_MOVE = " WHERE w.id = :id AND w.moveSeq = :seq AND w.moveOwner = :owner";

  /**
   * The processes whose title holds the text, enabled or not, among the ids, managed by the space, by title; a null
   * criterion doesn't filter.
   */
  public List<WorkFlowEntity> findWorkFlows(String text, Boolean enabled, List<Long> ids, Long spaceId) {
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

  /** The processes whose project move is due at that time, by id. */
  public List<Long> findDueMoves(long now) {
    return getEntityManager().createQuery("SELECT w.id FROM WorkFlowEntity w WHERE" + DUE_MOVE + " ORDER BY w.id", Long.class)
                             .setParameter("now", now)
                             .getResultList();
  }

  /** Row [move sequence, requested by, project id, attempts, pending] of the process, read from the database; or null. */
  public Object[] findMoveState(long workFlowId) {
    return getEntityManager().createQuery("SELECT w.moveSeq, w.moveRequestedBy, w.projectId, w.moveAttempts,"
        + " w.projectMovePending FROM WorkFlowEntity w WHERE w.id = :id", Object[].class)
                             .setParameter("id", workFlowId)
                             .getResultStream()
                             .findFirst()
                             .orElse(null);
  }

  /** Claims the process's move for the owner until the lease ends, when it is due; answers whether it did. */
  public boolean claimMove(long workFlowId, String owner, long now, long leaseUntil) {
    return write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.moveOwner = :owner,"
        + " w.moveLeaseUntil = :until WHERE w.id = :id AND" + DUE_MOVE)
                                               .setParameter("owner", owner)
                                               .setParameter("until", leaseUntil)
                                               .setParameter("id", workFlowId)
                                               .setParameter("now", now)
                                               .executeUpdate()) == 1;
  }

  /** Extends the owner's claim; answers whether the owner still holds it. */
  public boolean renewMove(long workFlowId, String owner, long leaseUntil) {
    return write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.moveLeaseUntil = :until"
        + " WHERE w.id = :id AND w.moveOwner = :owner")
                                               .setParameter("until", leaseUntil)
                                               .setParameter("id", workFlowId)
                                               .setParameter("owner", owner)
                                               .executeUpdate()) == 1;
  }

  /** Gives up the owner's claim. */
  public void releaseMove(long workFlowId, String owner) {
    write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.moveOwner = NULL, w.moveLeaseUntil = NULL"
        + " WHERE w.id = :id AND w.moveOwner = :owner")
                                        .setParameter("id", workFlowId)
                                        .setParameter("owner", owner)
                                        .executeUpdate());
  }

  /** Sets the attempts and next attempt (null: none) of the owner's move unless a later one was requested. */
  public boolean scheduleMove(long workFlowId, long seq, String owner, int attempts, Long nextAttempt) {
    return write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.moveAttempts = :attempts,"
        + " w.moveNextAttempt = :next" + OWNED_MOVE)
                                               .setParameter("attempts", attempts)
                                               .setParameter("next", nextAttempt)
                                               .setParameter("id", workFlowId)
                                               .setParameter("seq", seq)
                                               .setParameter("owner", owner)
                                               .executeUpdate()) == 1;
  }

  /** Ends the owner's move, no longer pending, unless a later one was requested; answers whether it did. */
  public boolean endMove(long workFlowId, long seq, String owner) {
    return write(entityManager -> entityManager.createQuery("UPDATE WorkFlowEntity w SET w.projectMovePending = FALSE,"
        + " w.moveAttempts = 0, w.moveNextAttempt = NULL" + OWNED_MOVE)
                                               .setParameter("id", workFlowId)
                                               .setParameter("seq", seq)
                                               .setParameter("owner", owner)
                                               .executeUpdate()) == 1;
  }
}
