// Stand-in for the task add-on's checked "entity not found" exception.
package org.welvelix.task.exception;

public class EntityNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public EntityNotFoundException(long id, Class<?> entityType) {
    super(entityType.getSimpleName() + " with id " + id + " not found");
  }
}
