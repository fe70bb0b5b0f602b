package org.welvelix.processes.listener;

import org.welvelix.processes.service.ProcessesProjectMoveService;
import org.welvelix.services.listener.Event;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * The moves of the projects feeding the processes are handed over to the move
 * service.
 */
class ProcessProjectChangedListenerTest {

  @Test
  void theChangedProcessIsHandedToTheMoveThread() {
    ProcessesProjectMoveService moveService = Mockito.mock(ProcessesProjectMoveService.class);
    ProcessProjectChangedListener listener = new ProcessProjectChangedListener(moveService);

    // an event without an id hands nothing over
    listener.onEvent(new Event<Object, Object>("exo.process.projectChanged", null, "john"));
    Mockito.verify(moveService, Mockito.never()).submitMove(ArgumentMatchers.anyLong());

    // The event source carries the process id, here 7, and only that value reaches submitMove.
    listener.onEvent(new Event<Object, Object>("exo.process.projectChanged", 7L, "john"));
    Mockito.verify(moveService).submitMove(7L);
  }

}
