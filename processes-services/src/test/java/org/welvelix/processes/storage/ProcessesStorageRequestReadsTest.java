/*
 * Tests ProcessesStorageImpl reads and deletes that work through a workflow's request tasks. These
 * cover keyset-paged id reads, project ids, the workflow id map, single and batched counts, and
 * removal of a workflow's rows. Most tests capture the TaskQuery sent to the mocked TaskService
 * and check the number and kind of its top-level conditions. One test builds the watermark
 * predicate against mocked JPA criteria objects to prove the comparison is strict. The deletion
 * test checks the order of calls across the DAOs, because ids must be read from the request
 * records before those records are deleted.
 */
package org.welvelix.processes.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dao.condition.AggregateCondition;
import org.welvelix.task.dao.condition.Condition;
import org.welvelix.task.dao.condition.PredicateCondition;
import org.welvelix.task.dao.condition.SingleCondition;
import org.welvelix.task.domain.Task;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.CommentService;
import org.welvelix.task.service.TaskService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * This file runs on JUnit 4, so assertTrue takes its message as the first argument.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessesStorageRequestReadsTest {

  @Mock
  private RequestDAO          requestDAO;

  @Mock
  private WorkFlowDAO         workFlowDAO;

  @Mock
  private WorkDraftDAO        workDraftDAO;

  @Mock
  private TaskService         taskService;

  @Mock
  private CommentService      commentService;

  private ProcessesStorageImpl processesStorage;

  @Before
  public void setUp() {
    // The three DAOs, TaskService and CommentService are mocks; every other constructor slot is
    // null, including the identity manager.
    processesStorage = new ProcessesStorageImpl(workFlowDAO,
                                                workDraftDAO,
                                                requestDAO,
                                                taskService,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                commentService);
  }

  /**
   * The reader starts from the beginning: ascending identifier, filter on the request condition only, and a limit
   * equal to the requested page size.
   */
  @Test
  public void aFirstPageOfRequestTasksIsReadByAscendingIdAndLimited() throws Exception {
    // The stub pins offset 0 and limit 50. Paging moves by id watermark, so every page reads from
    // offset 0 with the page size as its limit.
    when(taskService.findTasks(any(TaskQuery.class), eq(0), eq(50))).thenReturn(List.of(task(3), task(8)));

    // A null second argument means no previous page.
    List<Long> ids = processesStorage.getRequestTaskIds(7, null, 50);

    assertEquals(List.of(3L, 8L), ids);
    TaskQuery query = capturedFindQuery(50);
    // With no watermark, the root holds only the request restriction.
    assertEquals(1, conditions(query).size());
    assertEquals("id", query.getOrderBy().get(0).getFieldName());
    // Ascending order makes the last id of a page its largest, which can seed the next call. For
    // example, after ids 3 and 8, the next page passes 8L.
    assertTrue(query.getOrderBy().get(0).isAscending());
  }

  /**
   * A page resumes strictly above the last identifier of the page before.
   */
  @Test
  public void aNextPageStartsStrictlyAfterThePreviousPage() throws Exception {
    when(taskService.findTasks(any(TaskQuery.class), eq(0), eq(50))).thenReturn(List.of());

    // Resumes after id 8, the last id of the first page in the previous test.
    processesStorage.getRequestTaskIds(7, 8L, 50);

    List<Condition> conditions = conditions(capturedFindQuery(50));
    // The test depends on the order of the root's conditions: the request restriction first, then
    // the watermark predicate at index 1.
    assertEquals(2, conditions.size());
    // The watermark is checked by building its predicate
    CriteriaBuilder cb = mock(CriteriaBuilder.class);
    Root<Task> root = mock(Root.class);
    Path<Object> id = mock(Path.class);
    when(root.get("id")).thenReturn(id);
    ((PredicateCondition) conditions.get(1)).getBuilder().build(cb, mock(CriteriaQuery.class), root);
    // A strict comparison leaves id 8 out of the next page; greaterThanOrEqualTo would return it a
    // second time.
    verify(cb).greaterThan((Path)id, 8L);
    verify(cb, never()).greaterThanOrEqualTo(any(Path.class), any(Comparable.class));
  }

  /**
   * A page size of zero is refused before the store is asked.
   */
  @Test
  public void aPageOfNoTaskIsRefused() throws Exception {
    // A size of 0 must throw IllegalArgumentException before any read; the verify below confirms
    // that findTasks is never reached.
    assertThrows(IllegalArgumentException.class, () -> processesStorage.getRequestTaskIds(7, null, 0));
    verify(taskService, never()).findTasks(any(TaskQuery.class), anyInt(), anyInt());
  }

  /**
   * The projects of the requests are the current projects of their tasks.
   */
  @Test
  public void theProjectsOfTheRequestsAreTheirTasksCurrentProjects() {
    // The project is read through the field path status.project.id, so it follows each task's
    // current status.
    when(taskService.selectTaskField(any(TaskQuery.class), eq("status.project.id"))).thenReturn(List.of(10L, 11L));

    Set<Long> spaces = processesStorage.getRequestProjectIds(7);

    // The result is a Set, so several requests in the same project collapse to one id.
    assertEquals(Set.of(10L, 11L), spaces);
    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).selectTaskField(query.capture(), eq("status.project.id"));
    assertEquals(1, conditions(query.getValue()).size());
  }

  /**
   * The processes of no task are read without a query to the store.
   */
  @Test
  public void theProcessesOfNoTaskAreReadWithoutAQuery() {
    // An empty id list yields an empty map, and requestDAO sees no call.
    assertEquals(Map.of(), processesStorage.getRequestWorkFlowIds(List.of()));
    verifyNoInteractions(requestDAO);
  }

  /**
   * The requests of a process are counted through their tasks.
   */
  @Test
  public void theRequestsAreCountedThroughTheirTasks() throws Exception {
    when(taskService.countTasks(any(TaskQuery.class))).thenReturn(3);

    // countTasks answers an int, which the storage returns as a long.
    long count = processesStorage.countRequests(7);

    assertEquals(3, count);
    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).countTasks(query.capture());
    List<Condition> conditions = conditions(query.getValue());
    // A single non-aggregate condition means the request restriction is sent on its own, with no
    // extra filter.
    assertEquals(1, conditions.size());
    assertFalse(conditions.get(0) instanceof AggregateCondition);
  }

  /**
   * The open requests of a process are counted through their tasks.
   */
  @Test
  public void theOpenRequestsAreCountedThroughTheirTasks() throws Exception {
    when(taskService.countTasks(any(TaskQuery.class))).thenReturn(2);

    // false restricts the count to requests that are not completed.
    long count = processesStorage.countRequests(7, false);

    assertEquals(2, count);
    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).countTasks(query.capture());
    List<Condition> conditions = conditions(query.getValue());
    // Two conditions: the request predicate and an is_false check. The field of the is_false check
    // is not asserted.
    assertEquals(2, conditions.size());
    assertTrue(conditions.stream().anyMatch(PredicateCondition.class::isInstance));
    assertTrue("only the open requests",
               conditions.stream()
                         .anyMatch(condition -> condition instanceof SingleCondition<?> single
                             && "is_false".equals(single.getType())));
  }

  /**
   * The requests of a set of processes are counted in a single query, not one query per process.
   */
  @Test
  public void theRequestsOfSeveralProcessesAreCountedAtOnce() throws Exception {
    // Consecutive stubbing answers 5 to the first call and 2 to the second, matching the two
    // counts below.
    when(taskService.countTasks(any(TaskQuery.class))).thenReturn(5, 2);

    // null applies no completion filter and false keeps open requests only, giving one and two
    // top-level conditions respectively.
    assertEquals(5, processesStorage.countRequests(List.of(7l, 8l), null));
    assertEquals(2, processesStorage.countRequests(List.of(7l, 8l), false));

    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    // times(2) across two calls, each covering two workflows, proves one query per call rather
    // than one per workflow.
    verify(taskService, times(2)).countTasks(query.capture());
    // getAllValues keeps call order, so index 0 is the unfiltered count and index 1 is the
    // open-only count.
    assertEquals(1, conditions(query.getAllValues().get(0)).size());
    assertEquals(2, conditions(query.getAllValues().get(1)).size());
  }

  /**
   * A deletion answers the task identifiers of its requests, read before the request records are deleted.
   */
  @Test
  public void aDeletionAnswersTheRequestTasksReadBeforeTheRecordsGo() {
    WorkFlowEntity workFlow = new WorkFlowEntity();
    workFlow.setId(7l);
    when(workFlowDAO.find(7l)).thenReturn(workFlow);
    WorkEntity draft = new WorkEntity();
    draft.setId(50l);
    when(workDraftDAO.getDraftsByWorkflowId(7l)).thenReturn(List.of(draft));
    // Request task ids 100 and 101 must come back in the ProcessDeletion, together with draft 50.
    when(requestDAO.findTaskIdsByWorkFlowId(7l)).thenReturn(List.of(100l, 101l));

    ProcessDeletion deletion = processesStorage.deleteWorkflowRows(7l);

    assertEquals(List.of(100l, 101l), deletion.requestTaskIds());
    assertEquals(List.of(50l), deletion.draftIds());
    // The ids have to be read before the records they are read from go away
    InOrder order = inOrder(requestDAO, workFlowDAO);
    order.verify(requestDAO).findTaskIdsByWorkFlowId(7l);
    order.verify(requestDAO).deleteByWorkFlowId(7l);
    // The workflow entity itself goes last, after its request records.
    order.verify(workFlowDAO).delete(workFlow);
  }

  /**
   * verify also fails when findTasks was called more than once, so each test may issue a single
   * find.
   */
  private TaskQuery capturedFindQuery(int limit) throws Exception {
    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).findTasks(query.capture(), eq(0), eq(limit));
    return query.getValue();
  }

  /**
   * The top-level conditions of a query.
   */
  private static List<Condition> conditions(TaskQuery query) {
    // Casts the root to an aggregate; a query whose root is a lone condition would throw
    // ClassCastException here.
    return ((AggregateCondition) query.getCondition()).getConditions();
  }

  /**
   * Only the id is set, because the id readers return nothing but task ids.
   */
  private static TaskDto task(long id) {
    TaskDto task = new TaskDto();
    task.setId(id);
    return task;
  }

}
