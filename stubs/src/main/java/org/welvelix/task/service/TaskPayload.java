// Stand-in for the task add-on's "task updated" event data: the task before and after the update.
package org.welvelix.task.service;

import org.welvelix.task.dto.TaskDto;

public class TaskPayload {

  private final TaskDto before;

  private final TaskDto after;

  public TaskPayload(TaskDto before, TaskDto after) {
    this.before = before;
    this.after = after;
  }

  public TaskDto getBefore() {
    return before;
  }

  public TaskDto getAfter() {
    return after;
  }
}
