/*
 * Checks that NotificationUtils.getReceivers returns the members of the space named by a process
 * participator, minus the given user. A process is looked up by its string id when that id is
 * present and readable, and otherwise through the project id. Space groups are resolved through
 * SpaceService, and both services are served by a mocked CommonsUtils.
 */
package org.welvelix.processes.notification.utils;

import java.util.List;
import java.util.Set;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class NotificationUtilsReceiversTest {

  @Mock
  private ProcessesService processesService;

  @Mock
  private SpaceService spaceService;

  @Test
  void theRecipientsAreTheMembersOfTheSpaceOfTheNamedProcess() throws Exception {
    // The participator "manager:/spaces/hr" leads to the space group "/spaces/hr" stubbed below,
    // whose members mary and root become [mary] once root is left out.
    Mockito.when(processesService.getWorkFlow(5L, null)).thenReturn(process(Set.of("manager:/spaces/hr")));
    // An unreadable process id falls back to the process of the project.
    Mockito.when(processesService.getWorkFlow(6L, null)).thenReturn(null);
    Mockito.when(processesService.getWorkFlowByProjectId(50L)).thenReturn(process(Set.of("manager:/spaces/legal")));

    Mockito.when(spaceService.getSpaceByGroupId("/spaces/hr")).thenReturn(space("mary", "root"));
    Mockito.when(spaceService.getSpaceByGroupId("/spaces/legal")).thenReturn(space("paul"));

    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(ProcessesService.class)).thenReturn(processesService);
      commonsUtils.when(() -> CommonsUtils.getService(SpaceService.class)).thenReturn(spaceService);

      // The given user is left out of the receivers.
      Assertions.assertEquals(List.of("mary"), NotificationUtils.getReceivers("5", 50L, "root", false));
      // Without a readable process id, the space of the project's process is used.
      Assertions.assertEquals(List.of("paul"), NotificationUtils.getReceivers(null, 50L, "root", false));
      // Id "6" yields no process, so project 50 gives the legal space and [paul].
      Assertions.assertEquals(List.of("paul"), NotificationUtils.getReceivers("6", 50L, "root", false));
    }
  }

  /**
   * Only participators are set, because the space is found from them alone.
   */
  private static WorkFlow process(Set<String> participators) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setParticipator(participators);
    return workFlow;
  }

  /**
   * Members are the user names that getReceivers is expected to return, apart from the excluded
   * one.
   */
  private static Space space(String... members) {
    Space space = new Space();
    space.setMembers(members);
    return space;
  }

}
