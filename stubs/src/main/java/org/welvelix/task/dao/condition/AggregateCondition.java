// Stand-in for the task add-on's AND of conditions.
package org.welvelix.task.dao.condition;

import java.util.List;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.task.domain.Task;

public class AggregateCondition implements Condition {

  private final List<Condition> conditions;

  public AggregateCondition(List<Condition> conditions) {
    this.conditions = conditions;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  @Override
  public Predicate toPredicate(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root) {
    return cb.and(conditions.stream().map(c -> c.toPredicate(cb, query, root)).toArray(Predicate[]::new));
  }
}
