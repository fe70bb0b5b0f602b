/*
 * Reads the drafts of one process through the entity manager that the generic JPA base class
 * provides, returning them ordered by draft id.
 */
package org.welvelix.processes.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.processes.entity.WorkEntity;

/** The request drafts. */
public class WorkDraftDAO extends GenericDAOJPAImpl<WorkEntity, Long> {

  /** The drafts of the process, by id. */
  public List<WorkEntity> getDraftsByWorkflowId(long workFlowId) {
    // Sorting by the database-generated id keeps the drafts in a stable order, and a process with
    // no drafts gives an empty list.
    return getEntityManager().createQuery("SELECT w FROM WorkEntity w WHERE w.workFlowId = :workFlowId ORDER BY w.id",
                                          WorkEntity.class)
                             .setParameter("workFlowId", workFlowId)
                             .getResultList();
  }
}
