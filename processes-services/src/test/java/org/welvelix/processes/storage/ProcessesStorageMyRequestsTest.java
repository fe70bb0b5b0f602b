/*
 * Tests how ProcessesStorageImpl reads a user's own requests. The user id is turned into a login
 * name through a mocked IdentityManager, and the storage then sends a TaskQuery to a mocked
 * TaskService. Each test captures that query and checks its condition tree. The tree is flattened
 * into a field-keyed map by conditionsByField and collect, so assertions hold however the
 * conditions are nested. The request-only predicate has no field, so hasRequestCondition checks
 * for it separately. Comment counts are checked to come from one batched CommentService call, and
 * only when the filter asks for them.
 */
package org.welvelix.processes.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dao.condition.AggregateCondition;
import org.welvelix.task.dao.condition.Condition;
import org.welvelix.task.dao.condition.PredicateCondition;
import org.welvelix.task.dao.condition.SingleCondition;
import org.welvelix.task.dto.CommentsSummaryDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.CommentService;
import org.welvelix.task.service.TaskService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ProcessesStorageMyRequestsTest {

  /**
   * This id is passed to the storage; setUp maps its string form "7" to an identity whose remote
   * id is USER_NAME, which the queries must filter on.
   */
  private static final long   USER_ID       = 7;

  private static final String USER_NAME     = "mary";

  @Mock
  private WorkFlowDAO         workFlowDAO;

  @Mock
  private WorkDraftDAO        workDraftDAO;

  @Mock
  private RequestDAO          requestDAO;

  @Mock
  private TaskService         taskService;

  @Mock
  private IdentityManager     identityManager;

  @Mock
  private CommentService      commentService;

  private ProcessesStorageImpl processesStorage;

  @BeforeEach
  void setUp() {
    // Only the collaborators these tests stub or verify are mocks; the remaining constructor slots
    // are null.
    processesStorage = new ProcessesStorageImpl(workFlowDAO,
                                                workDraftDAO,
                                                requestDAO,
                                                taskService,
                                                null,
                                                null,
                                                identityManager,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                commentService);
    // The user's login name, resolved from the identity id
    Identity identity = mock(Identity.class);
    when(identity.getRemoteId()).thenReturn(USER_NAME);
    // The lookup key is String.valueOf(7), which is "7", so the storage must ask for the identity
    // by its decimal string form.
    when(identityManager.getIdentity(String.valueOf(USER_ID))).thenReturn(identity);
  }

  /**
   * A count asks for the number only, without reading a single request.
   */
  @Test
  void theCountAsksForTheUsersOwnRequestsWithTheFilter() throws Exception {
    // The stub accepts any query. The real query is captured afterwards, so a wrong query fails a
    // precise assertion instead of missing a stub and silently returning 0.
    when(taskService.countTasks(any(TaskQuery.class))).thenReturn(12);

    // completed=true and status "Validated" are expected to become the conditions completed
    // is_true and status.name eq "Validated".
    WorkFilter filter = new WorkFilter();
    filter.setCompleted(true);
    filter.setStatus("Validated");

    assertEquals(12, processesStorage.countWorks(USER_ID, filter));

    ArgumentCaptor<TaskQuery> query = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).countTasks(query.capture());
    // Flattening by field makes the checks below independent of how the storage nests its AND/OR
    // groups.
    Map<String, SingleCondition<?>> conditions = conditionsByField(query.getValue());
    assertCondition(conditions, "createdBy", "eq", USER_NAME);
    assertTrue(hasRequestCondition(query.getValue()), "the count keeps to request tasks");
    // A null expected value compares only the condition type, because is_true carries no operand.
    assertCondition(conditions, "completed", "is_true", null);
    assertCondition(conditions, "status.name", "eq", "Validated");
  }

  /**
   * The list and the count of a same filter speak of the same tasks.
   */
  @Test
  void theListAndTheCountAskTheSameQuery() throws Exception {
    WorkFilter filter = new WorkFilter();
    filter.setCompleted(false);
    // The exact offset 0 and limit 51 in the stub also prove that the paging arguments reach
    // findTasks unchanged.
    when(taskService.findTasks(any(TaskQuery.class), eq(0), eq(51))).thenReturn(List.of());

    processesStorage.getWorks(USER_ID, filter, 0, 51);
    processesStorage.countWorks(USER_ID, filter);

    ArgumentCaptor<TaskQuery> listQuery = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).findTasks(listQuery.capture(), eq(0), eq(51));
    ArgumentCaptor<TaskQuery> countQuery = ArgumentCaptor.forClass(TaskQuery.class);
    verify(taskService).countTasks(countQuery.capture());

    // describe walks a TreeMap sorted by field, so equal strings mean the same field, type and
    // value triples in both queries, whatever the tree shape. Only one condition per field is
    // kept.
    assertEquals(describe(conditionsByField(countQuery.getValue())),
                 describe(conditionsByField(listQuery.getValue())));
    assertTrue(hasRequestCondition(countQuery.getValue()), "the count keeps to request tasks");
    assertTrue(hasRequestCondition(listQuery.getValue()), "the list keeps to request tasks");
    assertCondition(conditionsByField(listQuery.getValue()), "completed", "is_false", null);
    // The list is sorted by id descending. The count query's ordering is not checked.
    assertEquals("id", listQuery.getValue().getOrderBy().get(0).getFieldName());
    assertFalse(listQuery.getValue().getOrderBy().get(0).isAscending());
  }

  /**
   * The comments of the listed requests are counted in a single query, replies included; a request without comment
   * counts zero.
   */
  @Test
  void aListAskedWithTheCommentsCountCarriesItRepliesIncluded() throws Exception {
    // Task 100 has a comment summary and task 101 has none, which covers both branches of the
    // per-request count.
    when(taskService.findTasks(any(TaskQuery.class), anyInt(), anyInt())).thenReturn(List.of(task(100), task(101)));
    // The stub matches only the exact list in task order. Any other argument makes Mockito return
    // an empty map, and then the expected 5 would fail.
    when(commentService.getCommentsSummaries(List.of(100L, 101L))).thenReturn(Map.of(100L, new CommentsSummaryDto(100L, 5L, null, "john", 9L)));

    WorkFilter filter = new WorkFilter();
    filter.setWithCommentsCount(true);
    // The stub above uses anyInt, so offset 0 and limit 0 play no part in this test.
    List<Work> works = processesStorage.getWorks(USER_ID, filter, 0, 0);

    assertEquals(Integer.valueOf(5), works.get(0).getCommentsCount());
    // The summary map has no entry for 101, yet the count is 0 rather than null.
    assertEquals(Integer.valueOf(0), works.get(1).getCommentsCount());
    verify(commentService).getCommentsSummaries(List.of(100L, 101L));
    // Together with the batched verify above, these prove that the per-task counting methods are
    // never called.
    verify(commentService, never()).countComments(anyLong());
    verify(commentService, never()).countCommentsWithSubs(anyLong());
  }

  /**
   * A list asked without the comments count reads no comment at all.
   */
  @Test
  void aListAskedWithoutTheCommentsCountReadsNoComment() throws Exception {
    when(taskService.findTasks(any(TaskQuery.class), anyInt(), anyInt())).thenReturn(List.of(task(100)));

    List<Work> works = processesStorage.getWorks(USER_ID, new WorkFilter(), 0, 0);

    // Null, not zero, is what tells "count not asked for" apart from "no comments".
    assertNull(works.get(0).getCommentsCount());
    verifyNoInteractions(commentService);
  }

  /**
   * Checks the condition registered for one field. A missing condition is compared as a null type,
   * so it fails with the "condition on" message instead of throwing. An expected type of null
   * therefore asserts that the condition is absent.
   */
  private static void assertCondition(Map<String, SingleCondition<?>> conditions,
                                      String field,
                                      String type,
                                      Object value) {
    SingleCondition<?> condition = conditions.get(field);
    assertEquals(type, condition == null ? null : condition.getType(), "condition on " + field);
    // The value is compared only when one is expected, which lets no-operand types such as is_true
    // and is_false be checked by type alone.
    if (value != null) {
      assertEquals(value, condition.getValue(), "value of " + field);
    }
  }

  /**
   * Renders each condition as "field type value;" in the map's iteration order, giving a
   * comparable fingerprint of a whole query.
   */
  private static String describe(Map<String, SingleCondition<?>> conditions) {
    StringBuilder description = new StringBuilder();
    conditions.values().forEach(condition -> description.append(condition.getField())
                                                        .append(' ')
                                                        .append(condition.getType())
                                                        .append(' ')
                                                        .append(condition.getValue())
                                                        .append(';'));
    return description.toString();
  }

  /**
   * Indexes the comparisons of a query by the field they filter, whatever the boolean structure of the tree.
   */
  private static Map<String, SingleCondition<?>> conditionsByField(TaskQuery query) {
    // A TreeMap sorts keys by field name, which keeps describe's output order deterministic across
    // queries.
    Map<String, SingleCondition<?>> conditions = new TreeMap<>();
    collect(query.getCondition(), conditions);
    return conditions;
  }

  private static void collect(Condition condition, Map<String, SingleCondition<?>> conditions) {
    // Recurses into every aggregate child, so leaves at any depth are found. Conditions that are
    // neither aggregate nor single, such as predicates, are skipped.
    if (condition instanceof AggregateCondition aggregate) {
      aggregate.getConditions().forEach(child -> collect(child, conditions));
    } else if (condition instanceof SingleCondition<?> single) {
      // A second condition on the same field overwrites the first.
      conditions.put(single.getField(), single);
    }
  }

  /**
   * Whether the query keeps to request tasks, through a predicate condition at its top level.
   */
  private static boolean hasRequestCondition(TaskQuery query) {
    // Only direct children of the root are inspected. The result is false when the root is not an
    // aggregate or when the predicate sits deeper.
    return query.getCondition() instanceof AggregateCondition aggregate && aggregate.getConditions()
                                                                                    .stream()
                                                                                    .anyMatch(PredicateCondition.class::isInstance);
  }

  /**
   * Only the id is set, which is all the storage needs to map a task and look up its comment
   * summary.
   */
  private static TaskDto task(long id) {
    TaskDto task = new TaskDto();
    task.setId(id);
    return task;
  }
}
