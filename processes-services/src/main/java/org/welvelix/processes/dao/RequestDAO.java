package org.welvelix.processes.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.processes.entity.RequestEntity;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

/** The request records: which task is a request of which process, and its state. */
public class RequestDAO extends GenericDAOJPAImpl<RequestEntity, Long> {

  /** Ids bound per query when reading many tasks. */
  private static final int CHUNK = 1000;

  /** A task (given by its id expression) that is a request of one of the processes. */
  public static Predicate requestOf(CriteriaBuilder cb,
                                    AbstractQuery<?> query,
                                    Expression<Long> taskId,
                                    Collection<Long> workFlowIds) {
    if (workFlowIds.isEmpty()) {
      return cb.disjunction();
    }
    Subquery<Long> request = query.subquery(Long.class);
    Root<RequestEntity> record = request.from(RequestEntity.class);
    return cb.exists(request.select(record.get("taskId"))
                            .where(cb.equal(record.get("taskId"), taskId), record.get("workFlowId").in(workFlowIds)));
  }

  /** A task that is a request of any process. */
  public static Predicate isRequest(CriteriaBuilder cb, AbstractQuery<?> query, Expression<Long> taskId) {
    return isRequest(cb, query, taskId, null);
  }

  /**
   * A task that is a request of any process, archived by its requester (TRUE), not archived (FALSE: false or
   * unset) or either (null).
   */
  public static Predicate isRequest(CriteriaBuilder cb,
                                    AbstractQuery<?> query,
                                    Expression<Long> taskId,
                                    Boolean archivedRequest) {
    Subquery<Long> request = query.subquery(Long.class);
    Root<RequestEntity> record = request.from(RequestEntity.class);
    Predicate ofTask = cb.equal(record.get("taskId"), taskId);
    Path<Boolean> archived = record.get("archived");
    if (archivedRequest != null) {
      ofTask = cb.and(ofTask, archivedRequest ? cb.isTrue(archived) : cb.or(cb.isNull(archived), cb.isFalse(archived)));
    }
    return cb.exists(request.select(record.get("taskId")).where(ofTask));
  }

  /** A task whose project (through its status) is not the given one, or that has none. */
  public static Predicate outsideProject(CriteriaBuilder cb, From<?, ?> task, long projectId) {
    Path<Long> project = task.join("status", JoinType.LEFT).join("project", JoinType.LEFT).get("id");
    return cb.or(cb.isNull(project), cb.notEqual(project, projectId));
  }

  /** The process of each given task that is a request; other tasks have no key. */
  public Map<Long, Long> findWorkFlowIdsByTaskIds(List<Long> taskIds) {
    Map<Long, Long> workFlowIds = new HashMap<>();
    inChunks("SELECT r.taskId, r.workFlowId FROM RequestEntity r WHERE r.taskId IN :ids", Object[].class, taskIds)
        .forEach(row -> workFlowIds.put((Long) row[0], (Long) row[1]));
    return workFlowIds;
  }

  /** The record of each given task that is a request; other tasks have no key. */
  public Map<Long, RequestEntity> findByTaskIds(List<Long> taskIds) {
    Map<Long, RequestEntity> records = new HashMap<>();
    inChunks("SELECT r FROM RequestEntity r WHERE r.taskId IN :ids", RequestEntity.class, taskIds)
        .forEach(record -> records.put(record.getTaskId(), record));
    return records;
  }

  /** Every request task of the process, ascending. */
  public List<Long> findTaskIdsByWorkFlowId(long workFlowId) {
    return getEntityManager().createQuery("SELECT r.taskId FROM RequestEntity r WHERE r.workFlowId = :workFlowId"
        + " ORDER BY r.taskId", Long.class).setParameter("workFlowId", workFlowId).getResultList();
  }

  /** At most limit records with no state stored, after the given task id, ascending. */
  public List<RequestEntity> findWithoutStateAfter(long afterTaskId, int limit) {
    return getEntityManager().createQuery("SELECT r FROM RequestEntity r WHERE r.canceled IS NULL AND r.archived IS NULL"
        + " AND r.taskId > :after ORDER BY r.taskId", RequestEntity.class)
                             .setParameter("after", afterTaskId)
                             .setMaxResults(limit)
                             .getResultList();
  }

  /** Deletes the records of the process; answers how many. */
  public int deleteByWorkFlowId(long workFlowId) {
    return write(entityManager -> entityManager.createQuery("DELETE FROM RequestEntity r WHERE r.workFlowId = :workFlowId")
                                               .setParameter("workFlowId", workFlowId)
                                               .executeUpdate());
  }

  /** The rows of the query over the ids bound as :ids, CHUNK ids per query. */
  private <R> List<R> inChunks(String query, Class<R> type, List<Long> ids) {
    List<R> rows = new ArrayList<>();
    for (int from = 0; from < ids.size(); from += CHUNK) {
      rows.addAll(getEntityManager().createQuery(query, type)
                                    .setParameter("ids", ids.subList(from, Math.min(from + CHUNK, ids.size())))
                                    .getResultList());
    }
    return rows;
  }
}
