// Stand-in for the task add-on's query condition.
package org.welvelix.task.dao.condition;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.task.domain.Task;

public interface Condition {

  /** This condition as a JPA predicate over the task root. */
  Predicate toPredicate(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root);
}
