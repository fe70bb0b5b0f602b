package org.welvelix.processes.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Tests that a work request belongs to the space of its process only.
 */
public class WorkRequestSpaceScopeResolverTest {

  private ProcessesService          processesService;

  private ProcessSpaceScopeResolver processResolver;

  private WorkRequestSpaceScopeResolver resolver;

  @Before
  public void setUp() {
    processesService = mock(ProcessesService.class);
    // The process resolver is mocked, so only its spaceOfProject answer matters here, not how it
    // reaches the space.
    processResolver = mock(ProcessSpaceScopeResolver.class);
    resolver = new WorkRequestSpaceScopeResolver(processesService, processResolver);

    // Project 7 has a process and is in space 12; project 8 is in space 12 too
    // but has no process.
    when(processesService.getWorkFlowByProjectId(7L)).thenReturn(new WorkFlow());
    when(processResolver.spaceOfProject(7L)).thenReturn(12L);
    // Project 8 has a space but no workflow, so its requests must still resolve to no space.
    when(processResolver.spaceOfProject(8L)).thenReturn(12L);
  }

  @Test
  public void itIsTheWorkRequestResolverOfTheMcpServerProfile() {
    // The name must match the "work_request" resolver the tool definitions declare.
    assertEquals("work_request", resolver.getName());
    assertEquals("workRequestSpaceScopeResolver", WorkRequestSpaceScopeResolver.class.getAnnotation(Service.class).value());
    assertEquals("mcp-server", WorkRequestSpaceScopeResolver.class.getAnnotation(Profile.class).value()[0]);
  }

  @Test
  public void aRequestBelongsToTheSpaceOfItsProcessOnly() {
    // Request 5 belongs to project 7.
    when(processesService.getWorkById(5L)).thenReturn(work(7L));
    // Request 6 to project 8, which has no process.
    when(processesService.getWorkById(6L)).thenReturn(work(8L));
    // Request 4 has no project, request 3 is unknown.
    when(processesService.getWorkById(4L)).thenReturn(work(0L));
    when(processesService.getWorkById(3L)).thenReturn(null);
    // The service fails, like a backend that is down.
    when(processesService.getWorkById(2L)).thenThrow(new IllegalStateException("broken"));

    assertEquals(Long.valueOf(12L), resolver.spaceOf("5"));
    // Requests with no process, no project (id 0), an unknown id, a failing service, or an id that
    // is not a number all answer null without throwing.
    for (String id : new String[] { "6", "4", "3", "2", "abc", "", null }) {
      assertNull(id, resolver.spaceOf(id));
    }
  }

  private static Work work(long projectId) {
    Work work = new Work();
    work.setProjectId(projectId);
    return work;
  }
}
