// Stand-in for the task add-on's AND / OR of conditions.
package org.welvelix.task.dao.condition;

import java.util.List;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.task.domain.Task;

public class AggregateCondition implements Condition {

  public static final String    AND = "AND";

  public static final String    OR  = "OR";

  private final String          type;

  private final List<Condition> conditions;

  public AggregateCondition(String type, List<Condition> conditions) {
    this.type = type;
    this.conditions = conditions;
  }

  public String getType() {
    return type;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  @Override
  public Predicate toPredicate(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root) {
    Predicate[] predicates = conditions.stream().map(c -> c.toPredicate(cb, query, root)).toArray(Predicate[]::new);
    return OR.equals(type) ? cb.or(predicates) : cb.and(predicates);
  }
}
