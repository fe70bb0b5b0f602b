/*
 * Checks two helpers of ProcessesUtils. A project's parent space is found from the project's
 * manager entries of the form "manager:/spaces/..." through SpaceService, while participant
 * entries and an unknown project give null. An icon value counts as a process icon only when it is
 * a short Font Awesome class string.
 */
package org.welvelix.processes.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashSet;
import java.util.Set;

import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;
import org.junit.Test;

/**
 * The space of a task project is read from its managers.
 */
public class ProcessesUtilsTest {

  @Test
  public void theSpaceOfAProjectIsReadFromItsManagers() throws Exception { // NOSONAR
    ProjectService projectService = mock(ProjectService.class);
    SpaceService spaceService = mock(SpaceService.class);
    Space space = new Space();
    // Only the group id "/spaces/hr" is stubbed, and any other argument makes the mock return
    // null. The assertSame checks below therefore prove that the group id is taken from the text
    // after "manager:".
    when(spaceService.getSpaceByGroupId("/spaces/hr")).thenReturn(space);

    when(projectService.getProject(1L)).thenReturn(project(Set.of("manager:/spaces/hr"), Set.of()));
    // A plain user name among the managers does not stop the space entry from being found.
    when(projectService.getProject(2L)).thenReturn(project(Set.of("john", "manager:/spaces/hr"), Set.of("mary")));
    when(projectService.getProject(3L)).thenReturn(project(Set.of("john"), Set.of("member:/spaces/hr")));
    // The expected result for this project is null, so the EntityNotFoundException has to be
    // caught inside getProjectParentSpace rather than reach the caller.
    when(projectService.getProject(4L)).thenThrow(new EntityNotFoundException(4L, ProjectDto.class));

    assertSame(space, ProcessesUtils.getProjectParentSpace(projectService, spaceService, 1L));
    assertSame(space, ProcessesUtils.getProjectParentSpace(projectService, spaceService, 2L));

    // A space that is only among the participants is not the project's space
    assertNull("a Tasks app project with the space among its participants",
               ProcessesUtils.getProjectParentSpace(projectService, spaceService, 3L));
    // An unknown project has no space
    assertNull(ProcessesUtils.getProjectParentSpace(projectService, spaceService, 4L));
  }

  /**
   * The given sets are copied into HashSet, so the DTO holds mutable sets instead of the immutable
   * Set.of ones.
   */
  private static ProjectDto project(Set<String> managers, Set<String> participators) {
    ProjectDto project = new ProjectDto();
    project.setManager(new HashSet<>(managers));
    project.setParticipator(new HashSet<>(participators));
    return project;
  }

  @Test
  public void isProcessIcon() {
    assertTrue(ProcessesUtils.isProcessIcon("fas fa-cog"));
    assertTrue(ProcessesUtils.isProcessIcon("fa-question-circle"));

    assertFalse(ProcessesUtils.isProcessIcon(null));
    assertFalse(ProcessesUtils.isProcessIcon("https://example.org/logo.png"));
    // A value with a quote and extra attribute text is refused, even though it starts like an icon
    // class.
    assertFalse(ProcessesUtils.isProcessIcon("fa-cog\" onclick=\"x"));
    // "fa-" plus 98 characters is 101 long and is refused, while 97 gives exactly 100 and is
    // accepted, so the length limit is 100 characters.
    assertFalse(ProcessesUtils.isProcessIcon("fa-" + "a".repeat(98)));
    assertTrue(ProcessesUtils.isProcessIcon("fa-" + "a".repeat(97)));
  }
}
