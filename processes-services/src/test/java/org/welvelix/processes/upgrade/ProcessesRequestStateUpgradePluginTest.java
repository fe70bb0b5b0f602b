/*
 * Tests the upgrade that fills in the state of request records that still lack one. The plugin
 * reads the records in pages of 200 with findWithoutStateAfter, keyed by the last task id it has
 * seen. For each record it loads the task with TaskService.getTask and writes a state through
 * ProcessesStorage.saveRequestState. It clears the entity manager once per page. The mocks are
 * rebuilt for each test.
 */
package org.welvelix.processes.upgrade;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.TaskService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ProcessesRequestStateUpgradePluginTest {

  @Mock
  private RequestDAO                      requestDAO;

  @Mock
  private TaskService                     taskService;

  @Mock
  private ProcessesStorage                processesStorage;

  @Mock
  private EntityManagerService            entityManagerService;

  @Mock
  private EntityManager                   entityManager;

  private ProcessesRequestStateUpgradePlugin plugin;

  @BeforeEach
  void setUp() {
    InitParams params = new InitParams();
    ValueParam groupId = new ValueParam();
    groupId.setName("product.group.id");
    groupId.setValue("org.welvelix.processes");
    params.addParameter(groupId);
    // The plugin gets its DAO, task service, storage and entity manager service as mocks, plus one
    // init parameter, product.group.id.
    plugin = new ProcessesRequestStateUpgradePlugin(params,
                                                    requestDAO,
                                                    taskService,
                                                    processesStorage,
                                                    entityManagerService);
    // Lenient, because the failing-write test may stop before the entity manager is asked for;
    // under MockitoExtension's strict stubs an unused stubbing would otherwise fail that test.
    lenient().when(entityManagerService.getEntityManager()).thenReturn(entityManager);
  }

  @Test
  void eachLegacyCaseGetsItsState() throws Exception {
    // One page of eight records read after task id 0; task ids 1 to 8 each stand for one legacy
    // case stubbed below.
    page(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L);
    task(1L, "Canceled", true);
    task(2L, " canceled ", false);
    task(3L, "Validated", false);
    task(4L, "REFUSED", true);
    task(5L, "To Do", true);
    task(6L, "RequestInProgress", false);
    // the task of request 7 no longer exists
    when(taskService.getTask(7L)).thenThrow(new EntityNotFoundException(7L, TaskDto.class));
    // the task of request 8 has no status
    task(8L, null, false);

    plugin.processUpgrade("7.2", "7.3");

    // The expected flags: only the two "canceled" statuses, matched whatever their case or
    // surrounding spaces, set the first flag; the second flag follows the task's completed value;
    // the last is true only for the open Canceled and Validated tasks and null otherwise.
    verify(processesStorage).saveRequestState(1L, true, true, null);
    verify(processesStorage).saveRequestState(2L, true, false, true);
    verify(processesStorage).saveRequestState(3L, false, false, true);
    verify(processesStorage).saveRequestState(4L, false, true, null);
    verify(processesStorage).saveRequestState(5L, false, true, null);
    verify(processesStorage).saveRequestState(6L, false, false, null);
    // A task that getTask reports as not found still gets a record, with false, false and null,
    // instead of stopping the run.
    verify(processesStorage).saveRequestState(7L, false, false, null);
    verify(processesStorage).saveRequestState(8L, false, false, null);
    // Checks that the eight writes above are the only ones, so no record is written twice or
    // skipped.
    verify(processesStorage, times(8)).saveRequestState(anyLong(),
                                                        (Boolean) any(),
                                                        (Boolean) any(),
                                                        nullable(Boolean.class));
    // One page read, so the entity manager is cleared exactly once.
    verify(entityManager).clear();
  }

  @Test
  void theRecordsAreReadPageByPageAfterTheLastTaskId() throws Exception {
    // Ids 1 to 200 fill the first page exactly, which makes the plugin ask for another page.
    long[] first = LongStream.rangeClosed(1L, 200L).toArray();
    page(0L, first);
    // The second query starts after 200, the last task id of the first page; any later query is
    // unstubbed, so Mockito answers it with an empty list.
    page(200L, 900L);
    // Every task is answered as open with status "To Do", which the first test maps to false,
    // false, null.
    lenient().when(taskService.getTask(anyLong())).thenAnswer(invocation -> openTask(invocation.getArgument(0)));

    plugin.processUpgrade("7.2", "7.3");

    verify(requestDAO).findWithoutStateAfter(0L, 200);
    verify(requestDAO).findWithoutStateAfter(200L, 200);
    verify(processesStorage).saveRequestState(900L, false, false, null);
    // 200 records from the first page plus task 900 from the second give 201 writes.
    verify(processesStorage, times(201)).saveRequestState(anyLong(),
                                                          (Boolean) any(),
                                                          (Boolean) any(),
                                                          nullable(Boolean.class));
    // Two pages were read, so the entity manager is cleared once per page.
    verify(entityManager, times(2)).clear();
  }

  @Test
  void aFailingWriteStopsTheUpgrade() {
    page(0L, 1L, 2L);
    task(1L, "Canceled", true);
    // saveRequestState returns a value, so its failure is stubbed with when and thenThrow, not
    // doThrow.
    when(processesStorage.saveRequestState(eq(1L), any(), any(), nullable(Boolean.class)))
                                                                                          .thenThrow(new IllegalStateException("db down"));

    Assertions.assertThrows(IllegalStateException.class, () -> plugin.processUpgrade("7.2", "7.3"));
    // The exception from record 1 reaches the caller, and record 2 is never written afterwards.
    verify(processesStorage, never()).saveRequestState(eq(2L), any(), any(), nullable(Boolean.class));
  }

  /**
   * Stubs the page that follows afterTaskId with a page size of 200; each record is built with the
   * given task id and fixed second and third constructor values.
   */
  private void page(long afterTaskId, long... taskIds) {
    List<RequestEntity> records = new ArrayList<>();
    for (long taskId : taskIds) {
      records.add(new RequestEntity(taskId, 1L, 5L));
    }
    when(requestDAO.findWithoutStateAfter(afterTaskId, 200)).thenReturn(records);
  }

  /**
   * Stubs getTask for one id; a null column leaves the task with no status at all.
   */
  private void task(long id, String column, boolean completed) {
    TaskDto task = new TaskDto();
    task.setId(id);
    task.setCompleted(completed);
    if (column != null) {
      StatusDto status = new StatusDto();
      status.setName(column);
      task.setStatus(status);
    }
    // getTask declares EntityNotFoundException, so the stubbing call is wrapped to keep the helper
    // free of checked exceptions.
    try {
      when(taskService.getTask(id)).thenReturn(task);
    } catch (EntityNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Builds an open task with status "To Do" and completed left at its default.
   */
  private static TaskDto openTask(long id) {
    TaskDto task = new TaskDto();
    task.setId(id);
    StatusDto status = new StatusDto();
    status.setName("To Do");
    task.setStatus(status);
    return task;
  }

}
