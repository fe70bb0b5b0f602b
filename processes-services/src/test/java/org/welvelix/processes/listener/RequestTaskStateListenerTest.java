package org.welvelix.processes.listener;

import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.TaskPayload;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Pins which of the task updates carry a completion or a reopening.
 */
class RequestTaskStateListenerTest {

  private final ProcessesService processesService = Mockito.mock(ProcessesService.class);

  /**
   * JUnit creates a new instance for each test method, so each test starts with a fresh mock and
   * zero recorded calls.
   */
  private final RequestTaskStateListener listener = new RequestTaskStateListener(processesService);

  @Test
  void onlyAReopeningIsHandedOver() {
    // unchecking a completed task is a reopening
    listener.onEvent(event(task(5L, true), task(5L, false)));
    // Only a completed-to-uncompleted transition counts as a reopening.
    Mockito.verify(processesService).requestTaskReopened(5L);

    // any other change is not a reopening
    listener.onEvent(event(task(6L, false), task(6L, true)));
    listener.onEvent(event(task(7L, true), task(7L, true)));
    listener.onEvent(event(task(8L, false), task(8L, false)));
    // A missing previous task state is never a reopening, whatever the new state.
    listener.onEvent(event(null, task(9L, false)));
    // and neither is an update raised with no task attached
    listener.onEvent(new Event<>("exo.task.taskUpdate", null, null));

    Mockito.verify(processesService, Mockito.never()).requestTaskReopened(6L);
    Mockito.verify(processesService, Mockito.never()).requestTaskReopened(7L);
    Mockito.verify(processesService, Mockito.never()).requestTaskReopened(8L);
    Mockito.verify(processesService, Mockito.never()).requestTaskReopened(9L);
    // Exactly one reopening overall, for task 5.
    Mockito.verify(processesService, Mockito.times(1)).requestTaskReopened(ArgumentMatchers.anyLong());
  }

  @Test
  void onlyACompletionIsHandedOverAsSuch() {
    // checking a task is a completion
    listener.onEvent(event(task(6L, false), task(6L, true)));
    Mockito.verify(processesService).requestTaskCompleted(6L);

    // unchecking a completed task is a reopening, never a completion
    listener.onEvent(event(task(5L, true), task(5L, false)));
    listener.onEvent(event(task(7L, true), task(7L, true)));
    listener.onEvent(event(task(8L, false), task(8L, false)));
    // Even a completed task with no previous state is not a completion; only an
    // uncompleted-to-completed transition is.
    listener.onEvent(event(null, task(9L, true)));
    listener.onEvent(new Event<>("exo.task.taskUpdate", null, null));

    Mockito.verify(processesService, Mockito.times(1)).requestTaskCompleted(ArgumentMatchers.anyLong());
  }

  private static Event<Object, TaskPayload> event(TaskDto before, TaskDto after) {
    // The source is null. The before and after tasks travel together as the event data in
    // TaskPayload.
    return new Event<>("exo.task.taskUpdate", null, new TaskPayload(before, after));
  }

  private static TaskDto task(long id, boolean completed) {
    TaskDto task = new TaskDto();
    task.setId(id);
    task.setCompleted(completed);
    return task;
  }
}
