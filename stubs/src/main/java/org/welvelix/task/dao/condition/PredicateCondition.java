// Stand-in for the task add-on's condition given as a JPA predicate builder.
package org.welvelix.task.dao.condition;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.task.domain.Task;

public class PredicateCondition implements Condition {

  @FunctionalInterface
  public interface PredicateBuilder {
    Predicate build(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root);
  }

  private final PredicateBuilder builder;

  public PredicateCondition(PredicateBuilder builder) {
    this.builder = builder;
  }

  public PredicateBuilder getBuilder() {
    return builder;
  }

  @Override
  public Predicate toPredicate(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root) {
    return builder.build(cb, query, root);
  }
}
