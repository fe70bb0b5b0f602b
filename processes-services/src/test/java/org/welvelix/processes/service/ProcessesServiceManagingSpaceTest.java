/*
 * Checks how ProcessesServiceImpl.getManagingSpaceId picks the space of a process. It loads the
 * process with a null user and uses the space that spaceService returns for its stored space id.
 * When that id is absent or finds no space, it asks ProcessesUtils.getProjectParentSpace for the
 * space of the process's project, with ProcessesUtils mocked statically inside each test. The
 * space id string becomes the Long result, and null comes back when the process or both spaces are
 * missing.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.processes.Utils.ProcessesUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.service.ProjectService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Who manages a process: a stored space decides it; a process with no stored
 * space falls back to the space of its project, and an unknown process or one
 * without any space has no managing space.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessesServiceManagingSpaceTest {

  @Mock
  private ProcessesStorage       processesStorage;

  @Mock
  private ProjectService         projectService;

  @Mock
  private SpaceService           spaceService;

  @Test
  public void aProcessIsManagedByItsStoredSpace() {
    // Process 7, loaded with a null user, has stored space "12" and project 10.
    when(processesStorage.getWorkFlowById(7L, null)).thenReturn(workFlow("12", 10L));
    when(spaceService.getSpaceById("12")).thenReturn(space("12"));

    // The static mock lasts only inside this try block, and its unstubbed calls return null.
    try (MockedStatic<ProcessesUtils> utils = mockStatic(ProcessesUtils.class)) {
      assertEquals(Long.valueOf(12L), service().getManagingSpaceId(7L));
      // The project lookup is never made once the stored space resolves.
      utils.verify(() -> ProcessesUtils.getProjectParentSpace(projectService, spaceService, 10L), never());
    }
  }

  @Test
  public void aProcessWithNoStoredSpaceIsManagedByItsProjectSpace() {
    when(processesStorage.getWorkFlowById(7L, null)).thenReturn(workFlow(null, 10L));
    // Process 8 stores "99", but spaceService is not stubbed for it and returns null, so process 8
    // also falls back to its project 11.
    when(processesStorage.getWorkFlowById(8L, null)).thenReturn(workFlow("99", 11L));

    try (MockedStatic<ProcessesUtils> utils = mockStatic(ProcessesUtils.class)) {
      utils.when(() -> ProcessesUtils.getProjectParentSpace(projectService, spaceService, 10L))
                                                                                              .thenReturn(space("13"));
      utils.when(() -> ProcessesUtils.getProjectParentSpace(projectService, spaceService, 11L))
                                                                                              .thenReturn(space("14"));

      // 7 goes to project 10, then space "13", giving 13L; 8 goes to project 11, then space "14",
      // giving 14L.
      assertEquals(Long.valueOf(13L), service().getManagingSpaceId(7L));
      assertEquals(Long.valueOf(14L), service().getManagingSpaceId(8L));
    }
  }

  @Test
  public void anUnknownOrSpacelessProcessHasNoManagingSpace() {
    when(processesStorage.getWorkFlowById(7L, null)).thenReturn(null);
    when(processesStorage.getWorkFlowById(8L, null)).thenReturn(workFlow(null, 10L));

    try (MockedStatic<ProcessesUtils> utils = mockStatic(ProcessesUtils.class)) {
      utils.when(() -> ProcessesUtils.getProjectParentSpace(projectService, spaceService, 10L))
                                                                                              .thenReturn(null);

      // An unknown process gives null, and so does process 8, which has no stored space and whose
      // project has no space either.
      assertNull(service().getManagingSpaceId(7L));
      assertNull(service().getManagingSpaceId(8L));
    }
    // The process is loaded with a null user, never with a current one.
    verify(processesStorage).getWorkFlowById(eq(7L), isNull());
  }

  /**
   * A new service on each call, given only storage, the project service and the space service; the
   * other arguments are null.
   */
  private ProcessesServiceImpl service() {
    return new ProcessesServiceImpl(processesStorage, projectService, null, null, spaceService, null, null, null, null, null);
  }

  private static WorkFlow workFlow(String spaceId, long projectId) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setSpaceId(spaceId);
    workFlow.setProjectId(projectId);
    return workFlow;
  }

  private static Space space(String id) {
    Space space = new Space();
    space.setId(id);
    return space;
  }

}
