/*
 * Tests the project move driven by ProcessesProjectMoveService against the real
 * ProcessesStorageImpl and its DAOs. The database is a throwaway in-memory HSQLDB, and the Task,
 * project, status and label services are Mockito mocks. Every test starts from work flow 1, whose
 * move to project 20 is pending and already due. The test then drives runMove, getDueMoves or the
 * storage's own request updates, and checks the MOVE_* columns through a separate JDBC connection.
 * The fake task store in tasks, the target column list and the mutable clock now are shared by the
 * stubs and the helpers. Each test may rewrite them before it calls the service.
 */
package org.welvelix.processes.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.storage.ProcessesStorageImpl;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.CommentService;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.welvelix.task.service.TaskService;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

/**
 * Test of {@link ProcessesProjectMoveService}. It runs on an in-memory HSQLDB schema created through
 * <b>Liquibase</b> from {@code db/changelog/processes-rdbms.db.changelog-master.xml}, with a Hibernate
 * entity manager; the state of a move is asserted on rows read back through JDBC.
 *
 * <p>The Task module is stubbed: the tasks are plain {@link TaskDto}s held in memory, and a save stores
 * a copy of the task carrying the target project.
 */
class ProcessesProjectMoveTest {

  /**
   * Classpath location of the Liquibase master changelog; ClassLoaderResourceAccessor resolves it
   * against the test classpath.
   */
  private static final String CHANGELOG = "db/changelog/processes-rdbms.db.changelog-master.xml";

  /**
   * Start of the test clock in milliseconds; it equals the MOVE_NEXT_ATTEMPT seeded in
   * createSchema, so the move is due as soon as a test runs.
   */
  private static final long NOW = 1_000_000_000L;

  /**
   * Project that request tasks start in; label lookups are stubbed against this id.
   */
  private static final long FORMER_ID = 10L;
  /**
   * Project the process is moved to; it matches the PROJECT_ID 20 of the seeded work flow row.
   */
  private static final long TARGET_ID = 20L;

  /**
   * Raw JDBC connection used to seed rows and read back the move columns, separate from
   * Hibernate's own connection.
   */
  private Connection connection;
  private EntityManagerFactory entityManagerFactory;
  private EntityManager entityManager;
  /**
   * Static mocks registered per test; they must be closed in dropSchema, because Mockito refuses a
   * second static mock of the same class on one thread.
   */
  private MockedStatic<EntityManagerHolder> entityManagerHolder;
  private MockedStatic<RequestLifeCycle> requestLifeCycle;

  private TaskService taskService;
  private ProjectService projectService;
  private StatusService statusService;
  private LabelService labelService;
  private UserACL userACL;

  private ProcessesProjectMoveService moveService;

  private ProcessesStorageImpl storage;
  private IdentityManager identityManager;
  private ListenerService listenerService;

  /**
   * Current time returned to the service through setClocks; tests advance it to make a retry, a
   * verification pass or a lease expiry due.
   */
  private long now = NOW;

  /** The tasks the fake Task module holds, by id, as the save leaves them. */
  private final Map<Long, TaskDto> tasks = new HashMap<>();

  /** The columns of the target project; the first one is the default. */
  private final List<StatusDto> targetColumns = new ArrayList<>();

  @BeforeEach
  void createSchema() throws Exception {
    // A name unique per test run gives each test its own empty in-memory database.
    String url = "jdbc:hsqldb:mem:processes-move-" + System.nanoTime();
    connection = DriverManager.getConnection(url, "SA", "");

    // Liquibase builds the schema over the JDBC connection before Hibernate connects, which is why
    // Hibernate is later told to leave the schema alone.
    Liquibase liquibase = new Liquibase(CHANGELOG,
                                        new ClassLoaderResourceAccessor(),
                                        DatabaseFactory.getInstance()
                                                       .findCorrectDatabaseImplementation(new JdbcConnection(connection)));
    // Empty contexts and labels apply the changelog with no context or label filter.
    liquibase.update(new Contexts(), new LabelExpression());

    // One process, on the target project, with a move pending on it.
    sql("INSERT INTO PROCESSES_WORK_FLOW (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, ENABLED, CREATOR_ID,"
        + " MODIFIER_ID, CREATED_DATE, MODIFIED_DATE, PROJECT_ID) VALUES (1, 'Leave', 'd', 's', TRUE, 5, 5, CURRENT_DATE, CURRENT_DATE, 20)");
    // Marks the move pending at sequence 1, due at NOW, and requested by john; the saves later run
    // under john's identity.
    sql("UPDATE PROCESSES_WORK_FLOW SET PROJECT_MOVE_PENDING = TRUE, MOVE_SEQ = 1,"
        + " MOVE_NEXT_ATTEMPT = 1000000000, MOVE_REQUESTED_BY = 'john' WHERE WORK_FLOW_ID = 1");

    // Hibernate opens its own connection to the same in-memory URL; hbm2ddl none keeps it from
    // touching the Liquibase schema.
    entityManagerFactory = new HibernatePersistenceConfiguration("processes-move-test")
                                                                                      .managedClass(WorkFlowEntity.class)
                                                                                      .managedClass(WorkEntity.class)
                                                                                      .managedClass(RequestEntity.class)
                                                                                      .property("jakarta.persistence.jdbc.url",
                                                                                                url)
                                                                                      .property("jakarta.persistence.jdbc.user",
                                                                                                "SA")
                                                                                      .property("jakarta.persistence.jdbc.password",
                                                                                                "")
                                                                                      .property("hibernate.hbm2ddl.auto", "none")
                                                                                      .createEntityManagerFactory();
    // The DAOs obtain their entity manager from EntityManagerHolder.get, so the static stub hands
    // them this one.
    entityManager = entityManagerFactory.createEntityManager();
    entityManagerHolder = mockStatic(EntityManagerHolder.class);
    entityManagerHolder.when(EntityManagerHolder::get).thenReturn(entityManager);

    taskService = mock(TaskService.class);
    projectService = mock(ProjectService.class);
    statusService = mock(StatusService.class);
    labelService = mock(LabelService.class);
    userACL = mock(UserACL.class);
    // Resolves the requesting user's identity; the first test asserts the saves run as john.
    when(userACL.getUserIdentity("john")).thenReturn(new Identity("john"));
    identityManager = mock(IdentityManager.class);
    listenerService = mock(ListenerService.class);

    // The real storage, over the test database; the services around it are mocked.
    storage = new ProcessesStorageImpl(new WorkFlowDAO(),
                                       new WorkDraftDAO(),
                                       new RequestDAO(),
                                       taskService,
                                       projectService,
                                       statusService,
                                       identityManager,
                                       mock(SpaceService.class),
                                       listenerService,
                                       mock(ProcessesAttachmentService.class),
                                       mock(FileService.class),
                                       userACL,
                                       labelService,
                                       mock(CommentService.class));

    // params() sets a 600 s lease, retries from 60 s capped at 3600 s, and a verification pass 600
    // s after a pass that moved tasks.
    moveService = new ProcessesProjectMoveService(storage, projectService, userACL, params());
    // The first supplier reads the mutable field now at each call, so changing now in a test moves
    // the service's clock; the second supplier is fixed at zero.
    moveService.setClocks(() -> now, () -> 0L);

    // The container and its EntityManagerService mock return the same entity manager and factory
    // as the DAOs.
    EntityManagerService entityManagerService = mock(EntityManagerService.class);
    when(entityManagerService.getEntityManager()).thenReturn(entityManager);
    when(entityManagerService.getEntityManagerFactory()).thenReturn(entityManagerFactory);
    ExoContainer container = mock(ExoContainer.class);
    when(container.<EntityManagerService> getComponentInstanceOfType(EntityManagerService.class)).thenReturn(entityManagerService);
    // The container set here is cleared in dropSchema so it does not leak into later tests.
    ExoContainerContext.setCurrentContainer(container);

    // The RequestLifeCycle calls do nothing in the test.
    requestLifeCycle = mockStatic(RequestLifeCycle.class);

    // Both projects resolve by default; the deleted-target tests replace the target stub with a
    // throw.
    when(projectService.getProject(TARGET_ID)).thenReturn(project(TARGET_ID));
    when(projectService.getProject(FORMER_ID)).thenReturn(project(FORMER_ID));

    // The target has a default ("Request") and a second column ("Validated").
    targetColumns.add(status(2001L, "Request", null));
    // Second column of the target; a task on "Validated" must land here rather than on the
    // default.
    targetColumns.add(status(2002L, "Validated", null));
    // Each call returns a new copy of targetColumns, so columns added later in a test are visible
    // and the caller cannot change the backing list.
    when(statusService.getStatuses(TARGET_ID)).thenAnswer(invocation -> new ArrayList<>(targetColumns));
    // The default is read from the list at call time, so it stays the first entry even after more
    // columns are added.
    when(statusService.getDefaultStatus(TARGET_ID)).thenAnswer(invocation -> targetColumns.get(0));

    // Looks up the fake store; an id missing from tasks raises EntityNotFoundException, which the
    // deleted-task test relies on.
    when(taskService.getTask(ArgumentMatchers.anyLong())).thenAnswer(invocation -> {
      TaskDto task = tasks.get(invocation.<Long> getArgument(0));
      if (task == null) {
        throw new EntityNotFoundException(invocation.<Long> getArgument(0), TaskDto.class);
      }
      return task;
    });

    // By default a save hands the task back unchanged.
    when(taskService.updateTask(any(TaskDto.class))).thenAnswer(invocation -> invocation.getArgument(0));

    // The count answers the tasks not yet in the target project.
    when(taskService.countTasks(any(TaskQuery.class))).thenAnswer(invocation -> (int) tasks.values()
                                                                                           .stream()
                                                                                           .filter(task -> task.getStatus() ==
                                                                                               null
                                                                                               || task.getStatus().getProject() ==
                                                                                                   null
                                                                                               || task.getStatus()
                                                                                                      .getProject()
                                                                                                      .getId() != TARGET_ID)
                                                                                           .count());
  }

  /**
   * Teardown runs in reverse of setup: thread and static state first, then the entity manager
   * before its factory, then the database.
   */
  @AfterEach
  void dropSchema() throws SQLException {
    // Clears any conversation state a test set, such as mary's, so it does not reach the next test
    // on this thread.
    ConversationState.setCurrent(null);
    requestLifeCycle.close();
    ExoContainerContext.setCurrentContainer(null);
    entityManagerHolder.close();
    entityManager.close();
    entityManagerFactory.close();
    try (Statement statement = connection.createStatement()) {
      // SHUTDOWN closes the in-memory database and discards its data, so the next test's database
      // starts empty.
      statement.execute("SHUTDOWN");
    }
    connection.close();
  }

  @Test
  void aPassMovesEveryRequestThenSchedulesTheVerification() throws Exception {
    // Three requests in the former project: 101 and 103 on "Request", and 102 completed on
    // "Validated".
    request(101L, "Request", false);
    request(102L, "Validated", true);
    request(103L, "Request", false);

    // Collects the user id of the current conversation state at each save, so the test can check
    // who the saves ran as.
    List<String> actors = new ArrayList<>();
    doAnswer(invocation -> {
      actors.add(ConversationState.getCurrent().getIdentity().getUserId());
      return saveInTarget(invocation.getArgument(0));
    }).when(taskService).updateTask(any(TaskDto.class));

    // 1 is the seeded work flow id.
    moveService.runMove(1L);

    ArgumentCaptor<TaskDto> updated = ArgumentCaptor.forClass(TaskDto.class);
    // One save per request, in request order: 101, 102, 103.
    verify(taskService, times(3)).updateTask(updated.capture());
    // Each task lands in the target column of the same name.
    assertEquals(List.of(2001L, 2002L, 2001L),
                 updated.getAllValues().stream().map(task -> task.getStatus().getId()).toList());
    assertTrue(updated.getAllValues().stream().allMatch(task -> task.getStatus().getProject() == null),
               "the status handed to Task names only its id and name, which Task maps the task's status by");
    // Completion is kept.
    assertTrue(updated.getAllValues().get(1).isCompleted());
    // The saves run as the user who requested the move.
    assertEquals(List.of("john", "john", "john"), actors);

    // The verification pass is scheduled, the claim released and the attempts reset.
    assertTrue(pending());
    // The verification pass is due 600 s later: NOW + 600 × 1000 ms.
    assertEquals(NOW + 600_000, longValue("MOVE_NEXT_ATTEMPT"));
    // A successful pass resets the failure counter to zero.
    assertEquals(0L, longValue("MOVE_ATTEMPTS"));
    assertNull(stringValue("MOVE_OWNER"), "the claim is released");
    assertNull(ConversationState.getCurrent(), "the conversation state is removed");
  }

  @Test
  void theVerificationPassClearsTheFlagOnceNothingIsLeftToMove() throws Exception {
    // After this first pass, task 101 sits in the target and a verification pass is due at NOW +
    // 600000.
    request(101L, "Request", false);
    moveService.runMove(1L);
    assertTrue(pending());

    // Task 101 is back in the former project before the verification pass.
    request(101L, "Request", false);

    // At verification time, the count stub sees 101 outside the target again, so the pass saves it
    // once more (two saves in total).
    now = NOW + 600_000;
    moveService.runMove(1L);
    verify(taskService, times(2)).updateTask(any(TaskDto.class));
    // The flag stays because this pass still had to move a task; another verification is scheduled
    // 600000 ms later.
    assertTrue(pending());

    // The third pass finds no task outside the target, so it makes no save and clears the flag.
    now = NOW + 1_200_000;
    moveService.runMove(1L);
    verify(taskService, times(2)).updateTask(any(TaskDto.class)); // no further save
    assertFalse(pending());
  }

  @Test
  void aFailedRequestIsRetriedWithADoublingDelay() throws Exception {
    // Two requests; only the save of task 101 is made to throw.
    request(101L, "Request", false);
    request(102L, "Request", false);
    doThrow(new IllegalStateException("Task refused")).when(taskService)
                                                       .updateTask(eq(tasks.get(101L)));

    moveService.runMove(1L);

    // One refusal does not block the other move.
    verify(taskService, times(2)).updateTask(any(TaskDto.class));
    assertTrue(pending());
    // One failed request counts as one attempt for the whole pass.
    assertEquals(1L, longValue("MOVE_ATTEMPTS"));
    // First retry after the initial delay: NOW + 60 s × 1000 ms.
    assertEquals(NOW + 60_000, longValue("MOVE_NEXT_ATTEMPT"));

    // Runs exactly when the retry falls due; task 101 is still refused.
    now = NOW + 60_000;
    moveService.runMove(1L);
    assertEquals(2L, longValue("MOVE_ATTEMPTS"));
    // Second retry after 120 s, double the first delay, counted from the new now.
    assertEquals(now + 120_000, longValue("MOVE_NEXT_ATTEMPT"));

    // The delay doubles with each attempt and is capped.
    assertEquals(3_600L, moveService.retryDelaySeconds(100));
    assertEquals(3_600L, moveService.retryDelaySeconds(63), "the capped exponent keeps the product from overflowing to 0");
    assertEquals(3_600L, moveService.retryDelaySeconds(64), "the capped exponent keeps the product from overflowing to 0");
    // The first attempt uses the 60 s initial delay unchanged.
    assertEquals(60L, moveService.retryDelaySeconds(1));
  }

  @Test
  void aPassQueuedTwiceAfterAFailureRunsOnce() throws Exception {
    // Every save fails, so the first pass schedules a retry 60 s ahead.
    request(101L, "Request", false);
    doThrow(new IllegalStateException("Task refused")).when(taskService)
                                                       .updateTask(any(TaskDto.class));

    // The second pass, run before the retry is due, saves nothing.
    moveService.runMove(1L);
    // now has not moved, so the retry is not yet due and this pass does nothing.
    moveService.runMove(1L);

    // Only the first pass saved, and the attempt counter did not advance again.
    verify(taskService, times(1)).updateTask(any(TaskDto.class));
    assertEquals(1L, longValue("MOVE_ATTEMPTS"));
  }

  @Test
  void aDeletedTargetStopsTheMoveWithNoRetry() throws Exception {
    request(101L, "Request", false);
    // The target project lookup now throws, as for a deleted project.
    when(projectService.getProject(TARGET_ID)).thenThrow(new EntityNotFoundException(TARGET_ID, ProjectDto.class));

    moveService.runMove(1L);

    // No task is saved, the flag stays and no retry is scheduled.
    verify(taskService, never()).updateTask(any(TaskDto.class));
    // The flag stays set, so the move is not reported as done.
    assertTrue(pending());
    // Read as a string so SQL NULL shows as null; getLong would turn it into 0.
    assertNull(stringValue("MOVE_NEXT_ATTEMPT"));

    // A day later the move is still not due, because a null next attempt is never picked by the
    // sweep.
    now = NOW + 86_400_000L;
    assertEquals(List.of(), moveService.getDueMoves());
  }

  @Test
  void aLiveClaimStopsAnotherPassUntilItsLeaseExpires() throws Exception {
    // The lease set below ends at 1000001000, that is NOW + 1000 ms.
    request(101L, "Request", false);
    // Another node holds the move, with a lease running past now.
    sql("UPDATE PROCESSES_WORK_FLOW SET MOVE_OWNER = 'other', MOVE_LEASE_UNTIL = 1000001000"
        + " WHERE WORK_FLOW_ID = 1");

    // The sweep does not pick it up either.
    assertEquals(List.of(), moveService.getDueMoves());

    // A pass on a move claimed by another owner stops before reading any task.
    moveService.runMove(1L);
    verify(taskService, never()).getTask(anyLong());

    // The lease expires.
    now = NOW + 1_001;
    // One millisecond past the lease, NOW + 1001, the move becomes due again and the pass goes
    // through.
    assertEquals(List.of(1L), moveService.getDueMoves());
    moveService.runMove(1L);
    // With the claim expired, this pass moves task 101.
    verify(taskService, times(1)).updateTask(any(TaskDto.class));
  }

  @Test
  void aSaveChangingTheProjectDuringAPassStopsIt() throws Exception {
    request(101L, "Request", false);
    request(102L, "Request", false);
    // While task 101 is saved, a concurrent change sets project 30 and bumps MOVE_SEQ, so the
    // pass's sequence no longer matches.
    doAnswer(invocation -> {
      // Another save changes the project of the process while this pass is running.
      sql("UPDATE PROCESSES_WORK_FLOW SET PROJECT_ID = 30, MOVE_SEQ = MOVE_SEQ + 1, MOVE_NEXT_ATTEMPT = 1000000000"
          + " WHERE WORK_FLOW_ID = 1");
      return invocation.getArgument(0);
    }).when(taskService).updateTask(eq(tasks.get(101L)));

    // The pass notices the changed sequence after the first save and stops before task 102.
    moveService.runMove(1L);

    // Task 102 is not moved.
    verify(taskService, times(1)).updateTask(any(TaskDto.class));
    // The flag stays so the move toward the new project still runs.
    assertTrue(pending());
    assertEquals(0L, longValue("MOVE_ATTEMPTS")); // a conflict, not a failure
    assertEquals(NOW, longValue("MOVE_NEXT_ATTEMPT")); // no backoff
  }

  @Test
  void aSaveCommittedDuringACleanPassMakesItRunAgain() throws Exception {
    // Task 101 already sits in the target, so a pass has nothing to save and would clear the flag.
    task(101L, TARGET_ID, "Request", false);

    // A save committed while the pass reads the task bumps MOVE_SEQ.
    when(taskService.getTask(101L)).thenAnswer(invocation -> {
      // Raises MOVE_SEQ only while it is still 1, so the bump happens on the first read only and
      // the rerun sees a stable sequence.
      sql("UPDATE PROCESSES_WORK_FLOW SET MOVE_SEQ = MOVE_SEQ + 1 WHERE WORK_FLOW_ID = 1 AND MOVE_SEQ = 1");
      return tasks.get(101L);
    });

    moveService.runMove(1L);

    // The pass runs again before it clears the flag.
    verify(taskService, times(2)).getTask(101L);
    // The rerun finds nothing to move and, with the sequence unchanged, clears the flag.
    assertFalse(pending());
  }

  @Test
  void aDeletedTaskLosesItsRecord() throws Exception {
    // A request whose task no longer exists.
    sql("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (101, 1, 5)");

    // getTask throws EntityNotFoundException for 101, since tasks holds no entry for it.
    moveService.runMove(1L);

    // The request row of the missing task is deleted.
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_REQUEST"));
    // With no request left to move, the pass clears the flag.
    assertFalse(pending());
  }

  @Test
  void theFormerLabelsGoFirstAndAFailedRemovalLeavesTheTask() throws Exception {
    request(101L, "Request", false);
    LabelDto label = new LabelDto();
    // Label 7 stands for a label of the former project; the stub returns it for any task.
    label.setId(7L);
    // Each task carries a label of the former project.
    when(labelService.findLabelsByTask(any(TaskDto.class), eq(FORMER_ID), any(Identity.class), anyInt(), anyInt())).thenReturn(List.of(label));

    moveService.runMove(1L);

    // The label is removed before the task is saved.
    InOrder order = inOrder(labelService, taskService);
    // The former label is removed first, then the task is saved.
    order.verify(labelService).removeTaskFromLabel(any(TaskDto.class), eq(7L));
    order.verify(taskService).updateTask(any(TaskDto.class));

    // A failed label removal leaves the task unsaved.
    request(102L, "Request", false);
    // Removing the label from task 102 fails; 101 was already moved and uses its stored copy.
    doThrow(new IllegalStateException("label")).when(labelService)
                                                .removeTaskFromLabel(eq(tasks.get(102L)), eq(7L));
    // Time of the verification pass scheduled by the first run, so this pass runs.
    now = NOW + 600_000;
    moveService.runMove(1L);

    // A failed label removal skips that task's save.
    verify(taskService, never()).updateTask(eq(tasks.get(102L)));
    // The label failure counts as a failed attempt, not as a conflict.
    assertEquals(1L, longValue("MOVE_ATTEMPTS"));
  }

  @Test
  void aMissingColumnLandsInTheFirstColumnAndNoneIsCreated() throws Exception {
    // Two tasks on a column the target does not have.
    request(101L, "Refused", true);
    // Two completed tasks on "Refused", a name no target column has.
    request(102L, "Refused", true);
    // "FOO" is added before "Foo", both after the default and "Validated".
    targetColumns.add(status(2050L, "FOO", null));
    targetColumns.add(status(2040L, "Foo", null));

    // The third names a target column in another case and with spaces around it.
    request(103L, " foo ", false);
    // Three saves: 101 and 102 on "Refused", and 103 on " foo ".
    moveService.runMove(1L);

    // No column is created in the target.
    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));
    ArgumentCaptor<TaskDto> updated = ArgumentCaptor.forClass(TaskDto.class);
    verify(taskService, times(3)).updateTask(updated.capture());
    // A missing column falls back to the first one.
    assertEquals(2001L, updated.getAllValues().get(0).getStatus().getId());
    assertEquals(2001L, updated.getAllValues().get(1).getStatus().getId());
    // " foo " is matched despite its case and surrounding spaces; the asserted column is 2040
    // ("Foo"), not the earlier 2050 ("FOO").
    assertEquals(2040L, updated.getAllValues().get(2).getStatus().getId());
  }

  @Test
  void aRequestUpdateRacingTheMoveSendsItsTaskToTheStoredProject() throws Exception {
    request(101L, "Request", false);

    // The task carries a label of the former project.
    LabelDto label = new LabelDto();
    label.setId(7L);
    when(labelService.findLabelsByTask(any(TaskDto.class), eq(FORMER_ID), any(Identity.class), anyInt(), anyInt())).thenReturn(List.of(label));

    // The request update runs as mary, not as the user who requested the move.
    ConversationState.setCurrent(new ConversationState(new Identity("mary")));
    // Completing request 101 goes through the storage while the move to project 20 is still
    // pending.
    storage.updateWorkCompleted(101L, true);

    // The update removes the former label, then sends the task to the stored project.
    InOrder order = inOrder(labelService, taskService);
    order.verify(labelService).removeTaskFromLabel(any(TaskDto.class), eq(7L));
    // Two saves follow the label removal, one for the completion and one sending the task to the
    // stored project.
    order.verify(taskService, times(2)).updateTask(any(TaskDto.class));
    // The stored copy now carries the target project and the default "Request" column, id 2001.
    assertEquals(TARGET_ID, tasks.get(101L).getStatus().getProject().getId());
    assertEquals(2001L, tasks.get(101L).getStatus().getId());

    // A saved request keeps its status in the target project.
    request(102L, "Request", false);
    org.welvelix.social.core.identity.model.Identity mary =
                                                             new org.welvelix.social.core.identity.model.Identity("organization",
                                                                                                                     "mary");
    // Id 5 matches CREATOR_ID 5 on the request rows and the user id passed to saveWork.
    mary.setId("5");
    when(identityManager.getIdentity(5L)).thenReturn(mary);
    Work update = new Work();
    update.setId(102L);
    update.setTitle("Leave");
    update.setDescription("d");
    update.setStatus("Validated");
    // The update names the former project, yet the task follows the project stored on the process.
    update.setProjectId(FORMER_ID);
    storage.saveWork(update, 5L);

    ArgumentCaptor<TaskDto> updated = ArgumentCaptor.forClass(TaskDto.class);
    // Four saves in total: two for request 101 and two for this request 102.
    verify(taskService, times(4)).updateTask(updated.capture());
    // The last save kept "Validated", mapped to target column 2002.
    assertEquals(2002L, updated.getValue().getStatus().getId());
  }

  @Test
  void aRequestUpdateWithTheStoredProjectDeletedLeavesTheTaskInPlace() throws Exception {
    request(101L, "Request", false);
    // The target project lookup throws, as for a deleted project.
    when(projectService.getProject(TARGET_ID)).thenThrow(new EntityNotFoundException(TARGET_ID, ProjectDto.class));

    storage.updateWorkCompleted(101L, true);

    ArgumentCaptor<TaskDto> updated = ArgumentCaptor.forClass(TaskDto.class);
    // Exactly one save, carrying only the completion.
    verify(taskService).updateTask(updated.capture());
    // Completion still follows the request.
    assertTrue(updated.getValue().isCompleted());
    // The task stays on its status in the former project.
    assertEquals(FORMER_ID, updated.getValue().getStatus().getProject().getId());
    // Former labels are left untouched when there is no target to move to.
    verify(labelService, never()).removeTaskFromLabel(any(TaskDto.class), anyLong());
  }

  @Test
  void aPassWhoseEndFailsReleasesItsClaimAndKeepsTheFlag() throws Exception {
    request(101L, "Request", false);
    // Counting the tasks left to move, at the end of the pass, throws.
    when(taskService.countTasks(any(TaskQuery.class))).thenThrow(new IllegalStateException("count"));

    moveService.runMove(1L);

    // The claim is released and the move stays due.
    assertNull(stringValue("MOVE_OWNER"));
    assertNull(ConversationState.getCurrent());
    assertTrue(pending());
    // The move is still reported due, so a later sweep retries it.
    assertEquals(List.of(1L), moveService.getDueMoves());
  }

  @Test
  void theMoveThreadSchedulesItsSweepAndStopsHandingMovesOver() {
    // A spy over the configured service; runMove and getDueMoves are replaced so only the
    // threading is tested.
    ProcessesProjectMoveService thread = spy(moveService);
    doAnswer(invocation -> null).when(thread).runMove(anyLong());
    doReturn(List.of(3L)).when(thread).getDueMoves();

    // start schedules the periodic sweep, as isSweepScheduled confirms.
    thread.start();
    try {
      assertTrue(thread.isSweepScheduled());

      // submitMove hands the id to the move thread, so the run is checked with a timeout rather
      // than right away.
      thread.submitMove(1L);
      // The move runs asynchronously.
      verify(thread, timeout(5_000)).runMove(1L);

      // A sweep hands over the due moves.
      thread.sweep();
      // The id returned by getDueMoves is passed on to runMove on the move thread.
      verify(thread, timeout(5_000)).runMove(3L);

      // A failing sweep does not throw.
      doThrow(new IllegalStateException("sweep")).when(thread).getDueMoves();
      // If this call threw, the test would end here with an error.
      thread.sweep();
    } finally {
      // Stopping in finally keeps the sweep and move threads from outliving a failed assertion.
      thread.stop();
    }
    assertFalse(thread.isSweepScheduled());

    // Once stopped, a submitted move is not run.
    thread.submitMove(2L);
    // Waits 300 ms, then checks runMove was never called for id 2.
    verify(thread, after(300).never()).runMove(2L);
  }

  /** A request of the process, on a task in the former project. */
  private void request(long taskId, String statusName, boolean completed) throws SQLException {
    // Resets the task into the former project; the fake store replaces any earlier copy of the
    // same id.
    task(taskId, FORMER_ID, statusName, completed);
    // Inserts the request row only once, so a repeated call for the same task keeps a single row.
    if (count("SELECT COUNT(*) FROM PROCESSES_REQUEST WHERE TASK_ID = " + taskId) == 0) {
      sql("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (" + taskId + ", 1, 5)");
    }
  }

  /** A task held by the fake Task module, and the save that leaves it carrying the target project. */
  private void task(long taskId, long projectId, String statusName, boolean completed) throws SQLException {
    // A new TaskDto each time, so an earlier stubbing of updateTask for another instance does not
    // match this one by reference.
    TaskDto task = new TaskDto();
    task.setId(taskId);
    task.setCompleted(completed);
    // Status id is projectId × 100 + taskId, for example 10 × 100 + 101 = 1101, which is distinct
    // from the target column ids 2001 and 2002.
    task.setStatus(status(projectId * 100L + taskId, statusName, project(projectId)));
    tasks.put(taskId, task);

    // Also inserts the request row, so tasks created through this helper alone belong to process
    // 1.
    if (count("SELECT COUNT(*) FROM PROCESSES_REQUEST WHERE TASK_ID = " + taskId) == 0) {
      sql("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (" + taskId + ", 1, 5)");
    }

    // A save of this task, matched with eq, stores a moved copy; a later doThrow or doAnswer on
    // the same argument takes precedence.
    doAnswer(invocation -> saveInTarget(invocation.getArgument(0))).when(taskService).updateTask(eq(task));
  }

  /** Stores a copy of the saved task in the target project and returns the saved task. */
  private TaskDto saveInTarget(TaskDto saved) {
    // Keeps the id and name of the status the service chose and adds the target project, so the
    // count stub no longer counts this task.
    StatusDto moved = status(saved.getStatus().getId(), saved.getStatus().getName(), project(TARGET_ID));

    TaskDto copy = new TaskDto();
    copy.setId(saved.getId());
    copy.setCompleted(saved.isCompleted());
    copy.setStatus(moved);
    // The copy replaces the map entry, so the next getTask sees the moved task while the captured
    // save argument stays as it was sent.
    tasks.put(saved.getId(), copy);

    // Hands back the argument itself, matching the default updateTask stub.
    return saved;
  }

  private static ProjectDto project(long id) {
    ProjectDto project = new ProjectDto();
    project.setId(id);
    return project;
  }

  private static StatusDto status(long id, String name, ProjectDto project) {
    StatusDto status = new StatusDto();
    status.setId(id);
    status.setName(name);
    status.setProject(project);
    return status;
  }

  private static InitParams params() {
    InitParams params = new InitParams();
    // Seconds for the lease, the first and the maximum retry delay, and the verification delay;
    // the tests turn them into milliseconds.
    for (String[] entry : new String[][] { { "leaseSeconds", "600" }, { "retryInitialDelaySeconds", "60" },
        { "retryMaxDelaySeconds", "3600" }, { "verifyDelaySeconds", "600" } }) {
      ValueParam param = new ValueParam();
      param.setName(entry[0]);
      param.setValue(entry[1]);
      params.addParameter(param);
    }
    return params;
  }

  private boolean pending() throws SQLException {
    // True when the seeded work flow row still has PROJECT_MOVE_PENDING set.
    return count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND PROJECT_MOVE_PENDING = TRUE") == 1;
  }

  private long longValue(String column) throws SQLException {
    // Commits first, ending any transaction open on this connection before the read.
    connection.commit();
    try (Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery("SELECT " + column + " FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1")) {
      rows.next();
      // getLong returns 0 for SQL NULL, which is why null checks use stringValue.
      return rows.getLong(1);
    }
  }

  private String stringValue(String column) throws SQLException {
    connection.commit();
    try (Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery("SELECT " + column + " FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1")) {
      rows.next();
      // Returns null for SQL NULL.
      return rows.getString(1);
    }
  }

  /**
   * Runs one update and commits it, so Hibernate's own connection sees the change.
   */
  private void sql(String statementText) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate(statementText);
    }
    connection.commit();
  }

  /**
   * Returns the first column of the first row, meant for single COUNT(*) queries.
   */
  private int count(String query) throws SQLException {
    connection.commit();
    try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
      rows.next();
      return rows.getInt(1);
    }
  }

}
