/*
 * Tests the resolver that maps a process id to the id of the one space managing its project, with
 * every service mocked. setUp maps two group ids to spaces "12" and "13", process() stubs a
 * workflow for a project, and project() builds that project's manager set. Each case then checks
 * that spaceOf or spaceOfProject returns that space id as a Long, or null.
 */
package org.welvelix.processes.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Set;

import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Tests that a process is scoped to the one space managing its project.
 */
public class ProcessSpaceScopeResolverTest {

  private ProcessesService processesService;

  private ProjectService      projectService;

  private SpaceService        spaceService;

  private ProcessSpaceScopeResolver resolver;

  @Before
  public void setUp() {
    processesService = mock(ProcessesService.class);
    projectService = mock(ProjectService.class);
    spaceService = mock(SpaceService.class);
    resolver = new ProcessSpaceScopeResolver(processesService, projectService, spaceService);

    Space spaceAlpha = mock(Space.class);
    // Spaces hand back string ids, yet the resolver is expected to answer Long 12, so it converts
    // this string.
    when(spaceAlpha.getId()).thenReturn("12");
    Space spaceBeta = mock(Space.class);
    when(spaceBeta.getId()).thenReturn("13");
    // Only these two groups resolve to a space; any other group id, such as "/spaces/gone", gets
    // null from the mock.
    when(spaceService.getSpaceByGroupId("/spaces/alpha")).thenReturn(spaceAlpha);
    when(spaceService.getSpaceByGroupId("/spaces/beta")).thenReturn(spaceBeta);
  }

  @Test
  public void itIsTheProcessResolverOfTheMcpServerProfile() {
    assertEquals("process", resolver.getName());
    // A missing annotation makes getAnnotation return null, so the test fails with a
    // NullPointerException rather than an assertion message.
    assertEquals("processSpaceScopeResolver", ProcessSpaceScopeResolver.class.getAnnotation(Service.class).value());
    assertEquals("mcp-server", ProcessSpaceScopeResolver.class.getAnnotation(Profile.class).value()[0]);
  }

  @Test
  public void aProcessBelongsToTheOneSpaceOfItsProjectManagers() throws Exception {
    process(5L, 7L);
    // Both entries name the same group, and the expected answer is still 12, so repeats of one
    // space count as a single space.
    when(projectService.getProject(7L)).thenReturn(project("manager:/spaces/alpha", "*:/spaces/alpha"));

    assertEquals(Long.valueOf(12L), resolver.spaceOf("5"));
  }

  @Test
  public void aProcessBelongsToNoSpaceOtherwise() throws Exception {
    // No single space manager: a person, a spaceless group, or two spaces.
    process(1L, 21L);
    when(projectService.getProject(21L)).thenReturn(project("manager:/spaces/alpha", "mary"));
    process(2L, 22L);
    when(projectService.getProject(22L)).thenReturn(project("manager:/platform/users"));
    process(3L, 23L);
    when(projectService.getProject(23L)).thenReturn(project("manager:/spaces/alpha", "manager:/spaces/beta"));

    // A project with no manager.
    process(4L, 24L);
    when(projectService.getProject(24L)).thenReturn(project());

    // The project is missing, its space is gone, or there is no project.
    process(6L, 26L);
    when(projectService.getProject(26L)).thenThrow(new EntityNotFoundException(26L, ProjectDto.class));
    process(8L, 28L);
    when(projectService.getProject(28L)).thenReturn(project("manager:/spaces/gone"));
    // Project 0 stands for no project; getProject(0) is unstubbed and so returns null.
    process(9L, 0L);

    // Nor is there a process, or one the caller may not read.
    when(processesService.getWorkFlow(10L, null)).thenReturn(null);
    when(processesService.getWorkFlow(11L, null)).thenThrow(new IllegalAccessException("refused"));
    // The service fails with an error of its own, like a backend that is
    // down: the answer is still "no space", never this failure.
    when(processesService.getWorkFlow(14L, null)).thenThrow(new IllegalStateException("broken"));

    // Each id is also the assertion message, so a failure names it; "-5" and "abc" have no stubbed
    // workflow.
    for (String id : new String[] { "1", "2", "3", "4", "6", "8", "9", "10", "11", "14", "abc", "", null, "-5" }) {
      assertNull(id, resolver.spaceOf(id));
    }
  }

  @Test
  public void theProjectRuleAnswersNoSpaceWithoutFailing() throws Exception {
    Space platformUsers = mock(Space.class);
    when(platformUsers.getId()).thenReturn("99");
    // Here the group does resolve to space 99, yet project 33 below still expects null, so finding
    // a space alone does not decide.
    when(spaceService.getSpaceByGroupId("/platform/users")).thenReturn(platformUsers);
    when(projectService.getProject(31L)).thenReturn(project());
    when(projectService.getProject(32L)).thenThrow(new EntityNotFoundException(32L, ProjectDto.class));
    when(projectService.getProject(33L)).thenReturn(project("manager:/platform/users"));
    when(projectService.getProject(34L)).thenReturn(project("manager:/spaces/beta"));

    assertNull(resolver.spaceOfProject(31L));
    assertNull(resolver.spaceOfProject(32L));
    assertNull(resolver.spaceOfProject(33L));
    assertNull(resolver.spaceOfProject(0L));
    assertEquals(Long.valueOf(13L), resolver.spaceOfProject(34L));
  }

  /**
   * Links a workflow to its project; the throws clause comes from getWorkFlow's checked exception.
   */
  private void process(long workFlowId, long projectId) throws IllegalAccessException {
    WorkFlow workflow = new WorkFlow();
    workflow.setId(workFlowId);
    workflow.setProjectId(projectId);
    when(processesService.getWorkFlow(workFlowId, null)).thenReturn(workflow);
  }

  private static ProjectDto project(String... managers) {
    ProjectDto project = new ProjectDto();
    // Set.of with no arguments gives the empty manager set used for a project with no manager, and
    // it would throw on a duplicate or null entry.
    project.setManager(Set.of(managers));
    return project;
  }
}
