/*
 * Tests the deletion paths of ProcessesServiceImpl against a mocked storage and listener service.
 * Each test stubs storage lookups and deletions with workflows and drafts built by the two
 * helpers, then calls a delete method on a fresh service. It then checks with InOrder that each
 * storage deletion comes before its broadcasts, or with never() that nothing was broadcast.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.listener.ListenerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Checks that the {@code exo.process.deleted} and {@code exo.process.requestDraft.deleted} events
 * are broadcast once a deletion has been done by the storage, and never when it is refused or fails.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessesServiceProcessDeletedTest {

  /**
   * Used by both helpers as the process id, so every expected draft broadcast carries this same
   * id.
   */
  private static final long WORKFLOW_ID = 7L;

  /**
   * USER_ID + 1L stands for a second user throughout.
   */
  private static final long USER_ID = 1L;

  @Mock
  private ProcessesStorage processesStorage;

  @Mock
  private ListenerService listenerService;

  /**
   * Passed to the constructor but never stubbed or verified.
   */
  @Mock
  private ProcessTranslationService processTranslationService;

  @Test
  public void aDeletionIsBroadcastAfterItCommitsWithTheRequestTasks() throws Exception {
    // The canDelete flag in the ACL lets the permission check pass for this user.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow(true));
    // Both lists come back from the storage deletion. The first is broadcast as the data of the
    // process event. Each id in the second list gives one draft event, so 50L and 51L give two.
    when(processesStorage.deleteWorkflowById(WORKFLOW_ID)).thenReturn(new ProcessDeletion(List.of(100L, 101L),
                                                                                          List.of(50L, 51L)));

    service().deleteWorkflowById(WORKFLOW_ID, USER_ID);

    // One InOrder over both mocks checks the order of calls across storage and listener.
    InOrder order = Mockito.inOrder(processesStorage, listenerService);
    order.verify(processesStorage).deleteWorkflowById(WORKFLOW_ID);
    order.verify(listenerService).broadcast("exo.process.deleted", WORKFLOW_ID, List.of(100L, 101L));
    // The request drafts of the deleted process are broadcast too, each with the process id
    order.verify(listenerService).broadcast("exo.process.requestDraft.deleted", 50L, WORKFLOW_ID);
    // Draft events follow the order of the returned list, 50L before 51L.
    order.verify(listenerService).broadcast("exo.process.requestDraft.deleted", 51L, WORKFLOW_ID);
  }

  @Test
  public void aDraftDeletionIsBroadcastWithItsProcess() throws Exception {
    // Draft 50L belongs to USER_ID and 51L to the other user, which decides the outcome of the
    // owner check below.
    when(processesStorage.getWorkDraftById(50L)).thenReturn(draft(50L, USER_ID));
    when(processesStorage.getWorkDraftById(51L)).thenReturn(draft(51L, USER_ID + 1L));

    // the owner may delete its own draft
    service().deleteWorkDraftById(50L, USER_ID);
    // another user's draft may not be deleted
    assertThrows(IllegalAccessException.class, () -> service().deleteWorkDraftById(51L, USER_ID));
    // the platform variant does not check the owner
    service().deleteWorkDraftById(51L);

    InOrder order = Mockito.inOrder(processesStorage, listenerService);
    // Each storage deletion must come before its own broadcast, once for each successful delete.
    order.verify(processesStorage).deleteWorkDraftById(50L);
    order.verify(listenerService).broadcast("exo.process.requestDraft.deleted", 50L, WORKFLOW_ID);
    order.verify(processesStorage).deleteWorkDraftById(51L);
    order.verify(listenerService).broadcast("exo.process.requestDraft.deleted", 51L, WORKFLOW_ID);
    // Three delete calls yield only two broadcasts, so the refused call on 51L broadcast nothing.
    verify(listenerService, times(2)).broadcast(eq("exo.process.requestDraft.deleted"), any(), any());
  }

  /**
   * Builds a draft whose process holds only WORKFLOW_ID. This is the id the service puts in the
   * draft broadcast.
   */
  private static Work draft(long id, long ownerId) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    return new Work(id, "draft", "description", ownerId, null, null, null, true, workFlow);
  }

  @Test
  public void aRefusedOrFailedDeletionIsNotBroadcast() throws Exception {
    // Without the delete permission, the deletion is refused…
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow(false));
    // The ACL with canDelete false makes the service throw before any storage deletion.
    assertThrows(IllegalAccessException.class,
                 () -> service().deleteWorkflowById(WORKFLOW_ID, USER_ID));

    // … and if it fails, the exception propagates with the broadcast skipped
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID + 1L)).thenReturn(workFlow(true));
    // Simulates a failing storage deletion for the permitted second user.
    doThrow(new IllegalStateException("rolled back")).when(processesStorage)
                                                     .deleteWorkflowById(WORKFLOW_ID);
    assertThrows(IllegalStateException.class,
                 () -> service().deleteWorkflowById(WORKFLOW_ID, USER_ID + 1L));

    // Covers both the refused call and the failed call.
    verify(listenerService, never()).broadcast(anyString(), any(), any());
  }

  @Test
  public void thePlatformDeletionIsBroadcastToo() throws Exception {
    // Even with nothing attached, the process event is still sent, with an empty list.
    when(processesStorage.deleteWorkflowById(WORKFLOW_ID)).thenReturn(new ProcessDeletion(List.of(),
                                                                                          List.of()));

    // The variant without a user id needs no getWorkFlowById stub.
    service().deleteWorkflowById(WORKFLOW_ID);

    verify(listenerService).broadcast("exo.process.deleted", WORKFLOW_ID, List.of());
  }

  /**
   * Builds a new service on each call. The collaborators that these tests don't stub are passed as
   * null.
   */
  private ProcessesServiceImpl service() {
    return new ProcessesServiceImpl(processesStorage,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    listenerService,
                                    processTranslationService);
  }

  /**
   * Builds a process whose ACL grants or refuses deletion according to canDelete.
   */
  private static WorkFlow workFlow(boolean canDelete) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    ProcessPermission acl = new ProcessPermission();
    acl.setCanDelete(canDelete);
    workFlow.setAcl(acl);
    return workFlow;
  }

}
