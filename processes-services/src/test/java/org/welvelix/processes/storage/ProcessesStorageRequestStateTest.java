/*
 * Tests how the processes storage keeps a request's cancel and archive flags in step with its
 * task's completion, using Mockito mocks for every collaborator it is given. The request state is
 * saved in a fixed order: the flags go to the request record through `RequestDAO.update`, and only
 * then is the task marked completed through `TaskService.updateTask`. If the task write fails, the
 * former flags are written back. While a cancellation's own task write runs, `clearLeftoverCancel`
 * leaves that request's mark alone, but it still clears other requests' marks. Further tests cover
 * broadcasting a cancellation with its task's project, and creating a process project with the
 * task module's initial columns.
 */
package org.welvelix.processes.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.welvelix.task.service.TaskService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ProcessesStorageRequestStateTest {

  @Mock
  private WorkFlowDAO    workFlowDAO;

  @Mock
  private WorkDraftDAO   workDraftDAO;

  @Mock
  private RequestDAO     requestDAO;

  @Mock
  private TaskService    taskService;

  @Mock
  private ProjectService projectService;

  @Mock
  private StatusService  statusService;

  @Mock
  private SpaceService   spaceService;

  @Mock
  private ListenerService listenerService;

  /**
   * A fresh instance is built for each test, so any record the storage keeps of an in-progress
   * cancellation, as seen through `clearLeftoverCancel`, starts empty every time.
   */
  private ProcessesStorageImpl processesStorage;

  @BeforeEach
  void setUp() {
    // The null arguments fill the constructor slots that these tests give no mock for; the mocks
    // must stay in the constructor's parameter order.
    processesStorage = new ProcessesStorageImpl(workFlowDAO,
                                                workDraftDAO,
                                                requestDAO,
                                                taskService,
                                                projectService,
                                                statusService,
                                                null,
                                                spaceService,
                                                listenerService,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
  }

  @Test
  void theStateWritesTheGivenFlagsThenTheCompletion() throws Exception {
    // The fourth constructor argument is the cancel mark and the fifth the archive mark; archived
    // is already true here, so the null archive argument in the first save leaves it true.
    RequestEntity record = new RequestEntity(40L, 3L, 1L, null, true);
    when(requestDAO.find(40L)).thenReturn(record);
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    when(taskService.updateTask(task)).thenReturn(task);

    // The arguments are the request id, the cancel flag, the archive flag and the completion; a
    // null flag leaves that field as it is.
    processesStorage.saveRequestState(40L, true, null, true);

    // the record carries the forced flags, and only then the task completion
    // is written
    ArgumentCaptor<RequestEntity> written = ArgumentCaptor.forClass(RequestEntity.class);
    // `InOrder` across both mocks fails if the task write comes before the record write.
    InOrder order = inOrder(requestDAO, taskService);
    order.verify(requestDAO).update(written.capture());
    order.verify(taskService).updateTask(task);
    assertEquals(Boolean.TRUE, written.getValue().getCanceled());
    assertEquals(Boolean.TRUE, written.getValue().getArchived());
    assertTrue(task.isCompleted());

    // only the given flag changes, and the task is not written again
    processesStorage.saveRequestState(40L, null, false, null);
    // `find` returns this same object, so the storage's changes show directly on `record`.
    assertEquals(Boolean.FALSE, record.getArchived());
    assertEquals(Boolean.TRUE, record.getCanceled());
    // The default `times(1)` also counts the first save's call, so a second `updateTask` would
    // fail here; a null completion writes no task.
    verify(taskService).updateTask(task);
  }

  @Test
  void aFailingWriteBackKeepsTheTasksFailure() throws Exception {
    // The three-argument constructor leaves both flags null.
    when(requestDAO.find(40L)).thenReturn(new RequestEntity(40L, 3L, 1L));
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    IllegalStateException taskFailure = new IllegalStateException("task write refused");
    when(taskService.updateTask(task)).thenThrow(taskFailure);
    IllegalStateException restoreFailure = new IllegalStateException("record write refused");
    // The first update is the forced-flag write and succeeds by returning its argument; the second
    // is the write back after the task failure, and it throws.
    when(requestDAO.update(any(RequestEntity.class))).thenAnswer(invocation -> invocation.getArgument(0))
                                                     .thenThrow(restoreFailure);

    // `assertThrows` returns the exception itself, so it can be compared by identity below.
    IllegalStateException thrown = assertThrows(IllegalStateException.class,
                                                () -> processesStorage.saveRequestState(40L, true, null, true));
    // the task's failure is thrown, the failed write back is only suppressed
    // in it
    assertEquals(taskFailure, thrown);
    // The write-back failure is attached with `Throwable.addSuppressed`, so the caller sees the
    // task's failure and can still reach the other one.
    assertEquals(restoreFailure, thrown.getSuppressed()[0]);
  }

  @Test
  void aTaskWithoutRecordGetsNoState() {
    // `find(41L)` is not stubbed, so the mock returns null, and the storage reports the missing
    // record with jakarta's `EntityNotFoundException`.
    assertThrows(EntityNotFoundException.class, () -> processesStorage.saveRequestState(41L, true, null, true));

    verify(requestDAO, never()).update(any());
    // A missing record is neither updated nor created on the spot.
    verify(requestDAO, never()).create(any());
  }

  @Test
  void aFailingCompletionWritesTheFormerFlagsBack() throws Exception {
    // the record holds no flag when the forced ones apply, and the completion
    // write fails: the former (absent) flags are written back
    RequestEntity record = new RequestEntity(40L, 3L, 1L);
    when(requestDAO.find(40L)).thenReturn(record);
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    when(taskService.updateTask(task)).thenThrow(new IllegalStateException("task write refused"));
    // Each update copies both flags at the moment of the call, because the same record object is
    // changed again afterwards; capturing the entity would only show its final state.
    List<Boolean[]> written = new ArrayList<>();
    doAnswer(invocation -> {
      RequestEntity entity = invocation.getArgument(0);
      written.add(new Boolean[] { entity.getCanceled(), entity.getArchived() });
      return entity;
    }).when(requestDAO).update(any(RequestEntity.class));

    // An archive flag of false is given, yet the write back still restores null, the former value.
    assertThrows(IllegalStateException.class, () -> processesStorage.saveRequestState(40L, true, false, true));

    // two writes: the forced flags, then the restored former flags
    assertEquals(2, written.size());
    assertEquals(Boolean.TRUE, written.get(0)[0]);
    // The second write carries the former values, both null.
    assertNull(written.get(1)[0]);
    assertNull(written.get(1)[1]);
    // The shared record itself ends with no cancel mark.
    assertNull(record.getCanceled());
  }

  @Test
  void theCancelsOwnCompletionKeepsItsMark() throws Exception {
    RequestEntity record = new RequestEntity(40L, 3L, 1L);
    when(requestDAO.find(40L)).thenReturn(record);
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    // a clearing during the task write must not clear the in-progress
    // cancellation mark
    List<Boolean> clearedDuringCompletion = new ArrayList<>();
    // The answer calls `clearLeftoverCancel` while the task write is still running, which is when
    // the storage must recognise the cancellation as its own.
    when(taskService.updateTask(task)).thenAnswer(invocation -> {
      clearedDuringCompletion.add(processesStorage.clearLeftoverCancel(40L));
      return task;
    });

    processesStorage.saveRequestState(40L, true, null, true);

    // nothing was cleared during the cancellation's own completion, and the
    // mark is kept
    assertEquals(List.of(false), clearedDuringCompletion);
    assertEquals(Boolean.TRUE, record.getCanceled());
    // a later clearing then clears it
    assertTrue(processesStorage.clearLeftoverCancel(40L));
    assertEquals(Boolean.FALSE, record.getCanceled());
  }

  @Test
  void aRetriedCancelOverALeftoverMarkReadsCancelled() throws Exception {
    // a former cancellation already left the mark behind ...
    RequestEntity record = new RequestEntity(40L, 3L, 1L, true, null);
    when(requestDAO.find(40L)).thenReturn(record);
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    List<Boolean> clearedDuringCompletion = new ArrayList<>();
    when(taskService.updateTask(task)).thenAnswer(invocation -> {
      clearedDuringCompletion.add(processesStorage.clearLeftoverCancel(40L));
      return task;
    });

    // ... and the retried cancellation's own completion does not clear it
    processesStorage.saveRequestState(40L, true, null, true);

    // Even a mark that was already true before the call is protected during the retried
    // cancellation's task write.
    assertEquals(List.of(false), clearedDuringCompletion);
    assertEquals(Boolean.TRUE, record.getCanceled());
    // the request reads cancelled and its task completed
    assertTrue(task.isCompleted());
  }

  @Test
  void aLeftoverMarkIsClearedByAManagersCompletion() throws Exception {
    // a leftover cancellation mark on a request
    RequestEntity leftover = new RequestEntity(41L, 3L, 1L, true, null);
    when(requestDAO.find(41L)).thenReturn(leftover);
    TaskDto task = new TaskDto();
    task.setId(41L);
    when(taskService.getTask(41L)).thenReturn(task);
    // a manager's completion clears the mark
    when(taskService.updateTask(task)).thenAnswer(invocation -> {
      processesStorage.clearLeftoverCancel(41L);
      return task;
    });

    // The completion path runs the stubbed `updateTask`, whose answer clears the mark as a
    // manager's completion would.
    processesStorage.updateWorkCompleted(41L, true);

    // Clearing sets FALSE and does not null the field.
    assertEquals(Boolean.FALSE, leftover.getCanceled());
    assertTrue(task.isCompleted());

    // while another request is cancelled, the leftover mark of the first one
    // is still cleared
    RequestEntity canceling = new RequestEntity(40L, 3L, 1L);
    when(requestDAO.find(40L)).thenReturn(canceling);
    TaskDto canceled = new TaskDto();
    canceled.setId(40L);
    when(taskService.getTask(40L)).thenReturn(canceled);
    // The mark is set again because the first half of this test cleared it.
    leftover.setCanceled(true);

    List<Boolean> otherCleared = new ArrayList<>();
    when(taskService.updateTask(canceled)).thenAnswer(invocation -> {
      otherCleared.add(processesStorage.clearLeftoverCancel(41L));
      return canceled;
    });
    processesStorage.saveRequestState(40L, true, null, true);

    // True shows that the protection covers only the request being cancelled (40), not every
    // request.
    assertEquals(List.of(true), otherCleared);
    assertEquals(Boolean.FALSE, leftover.getCanceled());
    assertEquals(Boolean.TRUE, canceling.getCanceled());
  }

  @Test
  void aFailedCancelLeavesNoMarker() throws Exception {
    RequestEntity record = new RequestEntity(40L, 3L, 1L);
    when(requestDAO.find(40L)).thenReturn(record);
    TaskDto task = new TaskDto();
    task.setId(40L);
    when(taskService.getTask(40L)).thenReturn(task);
    // the task write fails
    when(taskService.updateTask(task)).thenThrow(new IllegalStateException("task write refused"));

    assertThrows(IllegalStateException.class, () -> processesStorage.saveRequestState(40L, true, null, true));

    // After the failed cancellation, request 40 must no longer be protected; if it were, the call
    // below would return false.
    record.setCanceled(true); // simulate anything else having left it behind
    assertTrue(processesStorage.clearLeftoverCancel(40L));
    assertEquals(Boolean.FALSE, record.getCanceled());
  }

  @Test
  void aCompletionWithoutMarkWritesNothing() {
    // Request 42 has an explicit false mark, 43 has a null mark, and 44 is not stubbed, so `find`
    // returns null for it.
    when(requestDAO.find(42L)).thenReturn(new RequestEntity(42L, 3L, 1L, false, null));
    when(requestDAO.find(43L)).thenReturn(new RequestEntity(43L, 3L, 1L));

    assertFalse(processesStorage.clearLeftoverCancel(42L));
    assertFalse(processesStorage.clearLeftoverCancel(43L));
    // a Task with no record at all behaves like a record with no mark
    assertFalse(processesStorage.clearLeftoverCancel(44L));

    // With no mark to clear, no record is written.
    verify(requestDAO, never()).update(any());
  }

  @Test
  void theCancelBroadcastsTheTaskAndItsProject() throws Exception {
    ProjectDto project = new ProjectDto();
    project.setId(9L);
    StatusDto status = new StatusDto();
    // The project is reached through the task's status, so a task without a status has no project.
    status.setProject(project);
    TaskDto task = new TaskDto();
    task.setId(40L);
    task.setStatus(status);
    when(taskService.getTask(40L)).thenReturn(task);
    // a Task without status has no project and is not broadcast
    when(taskService.getTask(41L)).thenReturn(new TaskDto());
    // This is the task module's own `EntityNotFoundException`, not jakarta's; the broadcast
    // swallows it.
    when(taskService.getTask(42L)).thenThrow(new org.welvelix.task.exception.EntityNotFoundException(42L,
                                                                                                       TaskDto.class));

    processesStorage.broadcastRequestCanceled(40L);
    processesStorage.broadcastRequestCanceled(41L);
    // a missing Task throws nothing
    processesStorage.broadcastRequestCanceled(42L);

    // The task and its project are passed as the event's source and data.
    verify(listenerService).broadcast("exo.process.request.canceled", task, project);
    // `nullable` matchers also count calls with null arguments, so this proves tasks 41 and 42
    // caused no broadcast at all.
    verify(listenerService, times(1)).broadcast(anyString(), nullable(Object.class), nullable(Object.class));
  }

  @Test
  void aNewProcessProjectGetsTasksInitialColumns() {
    Space space = new Space();
    space.setId("4");
    space.setGroupId("/spaces/hr");
    when(spaceService.getSpaceById("4")).thenReturn(space);
    // The answer gives the project the id 9, as a persisted project would get, and returns the
    // same object.
    when(projectService.createProject(any(ProjectDto.class))).thenAnswer(invocation -> {
      ProjectDto createdProject = invocation.getArgument(0);
      createdProject.setId(9L);
      return createdProject;
    });

    WorkFlow workFlow = new WorkFlow();
    workFlow.setTitle("Leave");
    workFlow.setSpaceId("4");
    WorkFlow created = processesStorage.createProject(workFlow);

    // The workflow takes its project id from the project that `createProject` returned.
    assertEquals(9L, created.getProjectId());
    // a process Project gets the Task initial columns
    ArgumentCaptor<ProjectDto> project = ArgumentCaptor.forClass(ProjectDto.class);
    // The captured project already carries id 9, so the initial columns are created after the
    // project exists.
    verify(statusService).createInitialStatuses(project.capture());
    assertEquals(9L, project.getValue().getId());
    // and no column of its own
    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));
    // a manager is assigned
    assertFalse(created.getManager().isEmpty());
    // no illustrative attachment is created
    assertNull(created.getIllustrativeAttachment());
  }
}
