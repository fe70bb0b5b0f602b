/*
 * Reacts to a task change by comparing the completed flag before and after the change in the
 * event's payload. It calls ProcessesService with the task's id, using requestTaskCompleted when
 * the task became completed and requestTaskReopened when it stopped being completed.
 */
package org.welvelix.processes.listener;

import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.TaskPayload;

/** Hands the checking of a task over as the completion of its request, and its unchecking as a reopening. */
public class RequestTaskStateListener extends Listener<Object, TaskPayload> {

  private final ProcessesService processesService;

  public RequestTaskStateListener(ProcessesService processesService) {
    this.processesService = processesService;
  }

  @Override
  public void onEvent(Event<Object, TaskPayload> event) {
    TaskPayload payload = event.getData();
    TaskDto before = payload == null ? null : payload.getBefore();
    TaskDto after = payload == null ? null : payload.getAfter();
    // A missing payload, a missing snapshot or an unchanged completed flag returns here, so edits
    // that leave completion alone call neither method.
    if (before == null || after == null || before.isCompleted() == after.isCompleted()) {
      return;
    }
    if (after.isCompleted()) {
      // The task id is read from the after snapshot.
      processesService.requestTaskCompleted(after.getId());
    } else {
      processesService.requestTaskReopened(after.getId());
    }
  }
}
