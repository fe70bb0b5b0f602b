package org.welvelix.processes.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.storage.ProcessesStorage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Tests of {@link ProcessesServiceImpl#archiveFinishedWorks}, the bulk archiving of a
 * user's finished requests.
 *
 * <p>The storage is mocked and the per-request archiving is stubbed out as well: these tests
 * cover the selection logic of the operation (which requests are archived and what happens
 * when the underlying archive call fails), not the persistence it delegates to.
 */
@ExtendWith(MockitoExtension.class)
class ProcessesServiceArchiveAllTest {

  private static final long USER_ID = 7L;

  @Mock
  private ProcessesStorage processesStorage;

  private ProcessesServiceImpl processesService;

  @BeforeEach
  void setUp() {
    // Only the storage is given: every other collaborator is null and the
    // per-request archiving is stubbed in each test through a spy.
    processesService = spy(new ProcessesServiceImpl(processesStorage,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null));
  }

  @Test
  void theFinishedRequestsOfTheUserAreArchivedThroughTheCheckedArchive() throws Exception {
    // The column is named "Validated" but the work is not completed. This checks that selection
    // follows the completed flag, not the column name.
    Work pendingInAValidatedColumn = work(5L, PENDING);
    pendingInAValidatedColumn.setStatus("Validated");
    selectWorksOfTheUser(work(1L, CLOSED), work(2L, CLOSED), work(3L, CANCELED), work(4L, PENDING), pendingInAValidatedColumn);
    // doReturn is needed on a spy because when(...) would call the real archiveWork. Only calls
    // for this user with the checked flag are stubbed, so any other call would reach the real
    // method.
    doReturn(null).when(processesService).archiveWork(anyLong(), eq(true), eq(USER_ID));

    assertEquals(3, processesService.archiveFinishedWorks(USER_ID));

    // Every finished request goes through the checked archive; the pending ones are
    // never touched, even in a validated column.
    verify(processesService).archiveWork(1L, true, USER_ID);
    verify(processesService).archiveWork(2L, true, USER_ID);
    verify(processesService).archiveWork(3L, true, USER_ID);
    verify(processesService, never()).archiveWork(eq(4L), anyBoolean(), anyLong());
    verify(processesService, never()).archiveWork(eq(5L), anyBoolean(), anyLong());
    // Archiving must not go through the completion update, on the service or the storage.
    verify(processesService, never()).updateWorkCompleted(nullable(Long.class), anyBoolean());
    verify(processesStorage, never()).updateWorkCompleted(anyLong(), anyBoolean());

    // The selection asks for the unarchived completed works, from offset 0 with limit 0.
    ArgumentCaptor<WorkFilter> filter = ArgumentCaptor.forClass(WorkFilter.class);
    // Offset 0 and limit 0 must match the stub exactly. If they differed, the mock's default empty
    // list would be returned and the count would be 0.
    verify(processesStorage).getWorks(eq(USER_ID), filter.capture(), eq(0), eq(0));
    assertEquals(Boolean.FALSE, filter.getValue().getArchived());
    assertEquals(Boolean.TRUE, filter.getValue().getCompleted());
    verify(processesService, never()).updateWorkCompleted(nullable(Long.class), anyBoolean(), anyLong());
  }

  @Test
  void aRequestThatChangedBeforeItsTurnIsLeft() throws Exception {
    selectWorksOfTheUser(work(1L, CLOSED), work(2L, CLOSED), work(3L, CANCELED));
    // Request 1 was reopened meanwhile, request 2 was archived meanwhile: both
    // are left. Request 3 is still finished and gets archived.
    when(processesStorage.getWorkById(1L)).thenReturn(work(1L, PENDING));
    Work archivedMeanwhile = work(2L, CLOSED);
    archivedMeanwhile.setArchived(true);
    when(processesStorage.getWorkById(2L)).thenReturn(archivedMeanwhile);
    doReturn(null).when(processesService).archiveWork(3L, true, USER_ID);

    assertEquals(1, processesService.archiveFinishedWorks(USER_ID));

    verify(processesService, never()).archiveWork(eq(1L), anyBoolean(), anyLong());
    verify(processesService, never()).archiveWork(eq(2L), anyBoolean(), anyLong());
    verify(processesService).archiveWork(3L, true, USER_ID);
  }

  @Test
  void anArchiveThatChangesTheNextCandidateIsSeenAtItsTurn() throws Exception {
    // The same request is listed twice: its second re-read sees it archived, so it
    // is archived only once.
    selectWorksOfTheUser(work(1L, CLOSED), work(1L, CLOSED));
    Work archived = work(1L, CLOSED);
    archived.setArchived(true);
    // Consecutive stubbing: the first re-read returns a finished copy and the second returns the
    // archived one.
    when(processesStorage.getWorkById(1L)).thenReturn(work(1L, CLOSED), archived);
    doReturn(null).when(processesService).archiveWork(1L, true, USER_ID);

    assertEquals(1, processesService.archiveFinishedWorks(USER_ID));

    verify(processesService).archiveWork(1L, true, USER_ID);
  }

  @Test
  void aGoneOrRefusedRequestIsSkippedAndNotCounted() throws Exception {
    selectWorksOfTheUser(work(1L, CLOSED), work(2L, CLOSED), work(3L, CANCELED), work(4L, CLOSED));
    // Archiving request 1 is refused, request 2 is gone when archived and request 4
    // is gone before its turn. Only request 3 actually gets archived, the count matches.
    doThrow(new IllegalAccessException("not allowed")).when(processesService).archiveWork(1L, true, USER_ID);
    doThrow(new ObjectNotFoundException("gone")).when(processesService).archiveWork(2L, true, USER_ID);
    doReturn(null).when(processesService).archiveWork(3L, true, USER_ID);
    // A null re-read means the request is gone, so it is skipped without an archive call.
    when(processesStorage.getWorkById(4L)).thenReturn(null);

    assertEquals(1, processesService.archiveFinishedWorks(USER_ID));

    verify(processesService).archiveWork(3L, true, USER_ID);
    verify(processesService, never()).archiveWork(eq(4L), anyBoolean(), anyLong());
  }

  @Test
  void aFailingReReadStopsTheRunAfterTheArchivedOnes() throws Exception {
    selectWorksOfTheUser(work(1L, CLOSED), work(2L, CLOSED), work(3L, CANCELED));
    // A runtime failure while re-reading propagates. Request 1 was already archived before it.
    when(processesStorage.getWorkById(2L)).thenThrow(new IllegalStateException("storage down"));
    doReturn(null).when(processesService).archiveWork(anyLong(), eq(true), eq(USER_ID));

    assertThrows(IllegalStateException.class, () -> processesService.archiveFinishedWorks(USER_ID));

    // The request already archived stays archived, the rest is untouched.
    verify(processesService).archiveWork(1L, true, USER_ID);
    verify(processesService, never()).archiveWork(eq(2L), anyBoolean(), anyLong());
    verify(processesService, never()).archiveWork(eq(3L), anyBoolean(), anyLong());
  }

  @Test
  void nothingIsArchivedWithoutAFinishedRequest() throws Exception {
    selectWorksOfTheUser(work(4L, PENDING));

    assertEquals(0, processesService.archiveFinishedWorks(USER_ID));

    verify(processesService, never()).archiveWork(anyLong(), anyBoolean(), anyLong());
  }

  /**
   * These are state codes for work(); CANCELED also counts as completed.
   */
  private static final int PENDING = 0, CLOSED = 1, CANCELED = 2;

  /**
   * Any query of the user's works returns the given works. Each listed work is also
   * described by a re-read, defaulted to a copy of the work (each test overrides the
   * re-reads it needs before performing the call).
   */
  private void selectWorksOfTheUser(Work... works) throws Exception {
    when(processesStorage.getWorks(eq(USER_ID), any(WorkFilter.class), eq(0), eq(0)))
      .thenReturn(new ArrayList<>(List.of(works)));
    for (Work work : works) {
      // This must be lenient. Tests that override a re-read or stop early leave defaults unused,
      // and strict stubs would fail on them.
      lenient().when(processesStorage.getWorkById(work.getId())).thenReturn(copy(work));
    }
  }

  /** The column name is derived from the id and the finished flags from the state: 0 pending, 1 closed, 2 canceled. */
  private static Work work(long id, int state) {
    Work work = new Work();
    work.setId(id);
    work.setStatus("Column " + id);
    // Canceled works are completed too, which is why CANCELED requests are archived with the
    // closed ones.
    work.setCompleted(state != PENDING);
    work.setCanceled(state == CANCELED);
    return work;
  }

  /** Re-reads return a copy, so a listed work and its re-read are separate objects. */
  private static Work copy(Work work) {
    // A separate object means changes the service makes to a re-read never alter the listed work.
    Work copy = new Work();
    copy.setId(work.getId());
    copy.setStatus(work.getStatus());
    copy.setCompleted(work.isCompleted());
    copy.setCanceled(work.isCanceled());
    copy.setArchived(work.isArchived());
    return copy;
  }
}
