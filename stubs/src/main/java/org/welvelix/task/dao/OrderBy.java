// Stand-in for the task add-on's query order.
package org.welvelix.task.dao;

public class OrderBy {

  private final String  fieldName;

  private final boolean ascending;

  public OrderBy(String fieldName, boolean ascending) {
    this.fieldName = fieldName;
    this.ascending = ascending;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isAscending() {
    return ascending;
  }
}
