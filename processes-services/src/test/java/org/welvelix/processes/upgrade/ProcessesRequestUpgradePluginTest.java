/*
 * Tests the upgrade that links processes to spaces and records their tasks as requests. Every
 * process is read with WorkFlowDAO.findAll. A process with no space takes one from the groups
 * named by its own participants or by its project's managers and participators, and only a changed
 * process is passed to update. The tasks of a project fed by a single process are then read in
 * pages of 200. A task that already has a record, or whose creator has no identity, is skipped.
 * The others are stored with one createAll call per page, and the entity manager is cleared after
 * each page.
 */
package org.welvelix.processes.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.TaskService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ProcessesRequestUpgradePluginTest {

  @Mock
  private WorkFlowDAO          workFlowDAO;

  @Mock
  private RequestDAO           requestDAO;

  @Mock
  private TaskService          taskService;

  @Mock
  private ProjectService       projectService;

  @Mock
  private IdentityManager      identityManager;

  @Mock
  private SpaceService         spaceService;

  @Mock
  private EntityManagerService entityManagerService;

  @Mock
  private EntityManager        entityManager;

  private ProcessesRequestUpgradePlugin plugin;

  @BeforeEach
  void setUp() {
    InitParams params = new InitParams();
    ValueParam groupId = new ValueParam();
    groupId.setName("product.group.id");
    groupId.setValue("org.welvelix.processes");
    params.addParameter(groupId);
    plugin = new ProcessesRequestUpgradePlugin(params,
                                               workFlowDAO,
                                               requestDAO,
                                               taskService,
                                               projectService,
                                               identityManager,
                                               spaceService,
                                               entityManagerService);
    // Lenient, because the space tests never look up a creator; "mary" maps to identity id "31",
    // so recorded requests carry creator id 31.
    lenient().when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(identity("31"));
    lenient().when(entityManagerService.getEntityManager()).thenReturn(entityManager);
  }

  @Test
  void theTasksOfAProjectFedByOneProcessAreRecordedAsItsRequests() throws Exception {
    // given: project 10 is fed by process 1 only, project 20 by processes 2 and 3
    when(workFlowDAO.findAll()).thenReturn(List.of(process(1L, 10L, 5L),
                                                   process(2L, 20L, 5L),
                                                   process(3L, 20L, 5L)));

    // and the tasks read as two pages: the creator of task 1 has no identity
    // and task 502 is already recorded
    List<TaskDto> firstPage = LongStream.rangeClosed(1L, 200L)
                                        .mapToObj(id -> task(id, "mary"))
                                        .collect(Collectors.toCollection(ArrayList::new));
    // Task 1 is created by "ghost", for whom getOrCreateUserIdentity is unstubbed and returns
    // null.
    firstPage.set(0, task(1L, "ghost"));
    List<TaskDto> secondPage = List.of(task(501L, "mary"), task(502L, "mary"), task(503L, "mary"));
    // The stub matches only offset 0 and limit 200, and it returns the first page and then the
    // second. Since the second page is read, both calls must use offset 0, so paging cannot rely
    // on the offset.
    when(taskService.findTasks(any(TaskQuery.class), eq(0), eq(200))).thenReturn(firstPage, secondPage);
    // Reports task 502 as already linked to process 1 whenever the queried ids include it, so that
    // task counts as already recorded.
    when(requestDAO.findWorkFlowIdsByTaskIds(any())).thenAnswer(invocation -> {
      List<Long> ids = invocation.getArgument(0);
      return ids.contains(502L) ? Map.of(502L, 1L) : Map.of();
    });

    // when
    plugin.processUpgrade("7.2.0", "7.3.0");

    // then: the missing requests are created in one operation per page
    ArgumentCaptor<List<RequestEntity>> pages = ArgumentCaptor.forClass(List.class);
    // Two pages give exactly two batch writes, and create is never used for a single record.
    verify(requestDAO, times(2)).createAll(pages.capture());
    verify(requestDAO, never()).create(any(RequestEntity.class));
    List<RequestEntity> created = pages.getAllValues().stream().flatMap(List::stream).toList();
    // Worked count: 200 first-page tasks minus task 1 leave 199, and 3 second-page tasks minus
    // task 502 leave 2, for 201 in total.
    assertEquals(201, created.size());
    Set<Long> recordedTasks = created.stream().map(RequestEntity::getTaskId).collect(Collectors.toSet());
    assertTrue(recordedTasks.contains(503L), "the second page is read");
    assertFalse(recordedTasks.contains(502L), "an existing record is not rewritten");
    assertFalse(recordedTasks.contains(1L), "a creator with no identity is skipped");
    // Cleared once per page read.
    verify(entityManager, times(2)).clear();
    // Only project 10 is fed by a single process, so every record points to process 1; project 20,
    // fed by processes 2 and 3, adds nothing.
    created.forEach(request -> {
                     assertEquals(Long.valueOf(1L), request.getWorkFlowId());
                     assertEquals(Long.valueOf(31L), request.getCreatorId());
                   });

    // The second page holds 3 tasks, fewer than 200, and the plugin is expected to stop there with
    // no third read.
    verify(taskService, times(2)).findTasks(any(TaskQuery.class), anyInt(), anyInt());
  }

  @Test
  void aFailureToRecordARequestFailsTheUpgrade() throws Exception {
    when(workFlowDAO.findAll()).thenReturn(List.of(process(1L, 10L, 5L)));
    when(taskService.findTasks(any(TaskQuery.class), anyInt(), anyInt())).thenReturn(List.of(task(7L, "mary")));
    when(requestDAO.findWorkFlowIdsByTaskIds(any())).thenReturn(Map.of());
    // createAll is void, so its failure is stubbed with doThrow.
    doThrow(new IllegalStateException("database down")).when(requestDAO).createAll(any());

    // The failure reaches the caller instead of being swallowed.
    assertThrows(IllegalStateException.class, () -> plugin.processUpgrade("7.2.0", "7.3.0"));
  }

  @Test
  void aProcessWithNoSpaceTakesTheSpaceItsParticipantsName() {
    Space hr = new Space();
    hr.setId("8");
    when(spaceService.getSpaceByGroupId("/spaces/hr")).thenReturn(hr);

    // The participant "manager:/spaces/hr" names the group /spaces/hr, which resolves to space
    // "8"; the two entries name the same group.
    WorkFlowEntity legacy = process(1L, 0L, null);
    legacy.setParticipator(new HashSet<>(List.of("manager:/spaces/hr", "member:/spaces/hr")));
    // Already has space 5, so it must be left alone even though its participant names a known
    // space.
    WorkFlowEntity withSpace = process(2L, 0L, 5L);
    withSpace.setParticipator(new HashSet<>(List.of("manager:/spaces/hr")));
    // /spaces/gone is unstubbed, so getSpaceByGroupId returns null and no space can be found.
    WorkFlowEntity orphan = process(3L, 0L, null);
    orphan.setParticipator(new HashSet<>(List.of("manager:/spaces/gone")));
    when(workFlowDAO.findAll()).thenReturn(List.of(legacy, withSpace, orphan));

    plugin.processUpgrade("7.2.0", "7.3.0");

    // The space id string "8" is stored as the Long 8.
    assertEquals(Long.valueOf(8L), legacy.getSpaceId());
    assertEquals(Long.valueOf(5L), withSpace.getSpaceId());
    assertNull(orphan.getSpaceId());
    // Only the process whose space changed is written back.
    verify(workFlowDAO).update(legacy);
    verify(workFlowDAO, never()).update(withSpace);
    verify(workFlowDAO, never()).update(orphan);

    // findTasks is unstubbed here and returns an empty list, so no request is created and no
    // identity is looked up.
    verify(requestDAO, never()).createAll(any());
    verify(identityManager, never()).getOrCreateUserIdentity(any());
  }

  @Test
  void aProcessTakesTheSpaceItsProjectIsAttachedTo() throws Exception {
    Space hr = new Space();
    hr.setId("8");
    hr.setGroupId("/spaces/hr");
    when(spaceService.getSpaceByGroupId("/spaces/hr")).thenReturn(hr);

    // Project 30 lists "john", an entry with no role prefix, beside two entries that both name
    // /spaces/hr, so it resolves to space 8.
    when(projectService.getProject(30L))
                                        .thenReturn(project(30L, Set.of("manager:/spaces/hr", "john"), Set.of("member:/spaces/hr")));
    // Project 31 also names /spaces/sales, which resolves to no space.
    when(projectService.getProject(31L))
                                        .thenReturn(project(31L,
                                                            Set.of("manager:/spaces/hr"),
                                                            Set.of("member:/spaces/hr", "member:/spaces/sales")));
    WorkFlowEntity attached = process(1L, 30L, null);
    WorkFlowEntity shared = process(2L, 31L, null);
    when(workFlowDAO.findAll()).thenReturn(List.of(attached, shared));

    // No tasks, so only the space step does anything.
    when(taskService.findTasks(any(TaskQuery.class), anyInt(), anyInt())).thenReturn(List.of());

    plugin.processUpgrade("7.2.0", "7.3.0");

    assertEquals(Long.valueOf(8L), attached.getSpaceId());
    // The process on project 31 is expected to stay without a space.
    assertNull(shared.getSpaceId());
  }

  private static ProjectDto project(long id, Set<String> managers, Set<String> participators) {
    ProjectDto project = new ProjectDto();
    project.setId(id);
    project.setManager(managers);
    project.setParticipator(participators);
    return project;
  }

  /**
   * Builds a process with the given id, project id and space id, where a null space id stands for
   * a process not yet linked to a space.
   */
  private static WorkFlowEntity process(long id, long projectId, Long spaceId) {
    WorkFlowEntity workFlow = new WorkFlowEntity();
    workFlow.setId(id);
    workFlow.setProjectId(projectId);
    workFlow.setSpaceId(spaceId);
    return workFlow;
  }

  private static TaskDto task(long id, String createdBy) {
    TaskDto task = new TaskDto();
    task.setId(id);
    task.setCreatedBy(createdBy);
    return task;
  }

  /**
   * Builds an identity for remote id "mary" under the "organization" provider, with the given
   * string as its id.
   */
  private static Identity identity(String id) {
    Identity identity = new Identity("organization", "mary");
    identity.setId(id);
    return identity;
  }

}
