// Stand-in for the task add-on's condition on one field path (such as "status.name").
package org.welvelix.task.dao.condition;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.task.domain.Task;

public class SingleCondition<T> implements Condition {

  public static final String EQ       = "eq";

  public static final String IS_TRUE  = "is_true";

  public static final String IS_FALSE = "is_false";

  private final String       type;

  private final String       field;

  private final T            value;

  public SingleCondition(String type, String field, T value) {
    this.type = type;
    this.field = field;
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public String getField() {
    return field;
  }

  public T getValue() {
    return value;
  }

  @Override
  public Predicate toPredicate(CriteriaBuilder cb, CriteriaQuery<?> query, Root<Task> root) {
    Path<Object> path = path(root, field);
    return switch (type) {
    case EQ -> cb.equal(path, value);
    case IS_TRUE -> cb.isTrue(path.as(Boolean.class));
    case IS_FALSE -> cb.isFalse(path.as(Boolean.class));
    default -> throw new IllegalArgumentException("Unknown condition type " + type);
    };
  }

  /** Follows a dotted path such as "status.project.id" from the task. */
  public static Path<Object> path(Root<Task> root, String field) {
    Path<Object> path = null;
    for (String part : field.split("\\.")) {
      path = path == null ? root.get(part) : path.get(part);
    }
    return path;
  }
}
