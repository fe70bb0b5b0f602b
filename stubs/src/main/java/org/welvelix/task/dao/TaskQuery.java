// Stand-in for the task add-on's task query: AND-ed conditions, an order and the projects asked for.
package org.welvelix.task.dao;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.task.dao.condition.AggregateCondition;
import org.welvelix.task.dao.condition.Condition;

public class TaskQuery {

  private final List<Condition> conditions = new ArrayList<>();

  private List<OrderBy>         orderBy    = new ArrayList<>();

  private List<Long>            projectIds;

  public TaskQuery addCondition(Condition condition) {
    conditions.add(condition);
    return this;
  }

  /** All the added conditions, AND-ed, even a single one. */
  public Condition getCondition() {
    return new AggregateCondition(conditions);
  }

  public List<OrderBy> getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(List<OrderBy> orderBy) {
    this.orderBy = orderBy;
  }

  public List<Long> getProjectIds() {
    return projectIds;
  }

  /** Restricts the query to the tasks of these projects. */
  public void setProjectIds(List<Long> projectIds) {
    this.projectIds = projectIds;
  }
}
