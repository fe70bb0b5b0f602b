package org.welvelix.processes.listener;

import org.welvelix.processes.service.ProcessesProjectMoveService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;

/** Hands the process whose project changed (the event's source, its id) over to the move thread. */
public class ProcessProjectChangedListener extends Listener<Object, Object> {

  private final ProcessesProjectMoveService moveService;

  public ProcessProjectChangedListener(ProcessesProjectMoveService moveService) {
    this.moveService = moveService;
  }

  @Override
  public void onEvent(Event<Object, Object> event) {
    if (event.getSource() instanceof Number workFlowId) {
      moveService.submitMove(workFlowId.longValue());
    }
  }
}
