/*
 * Sizes the request backfill of ProcessesRequestUpgradePlugin against an in-memory HSQLDB.
 * Liquibase builds the schema over a JDBC connection, four work flows are inserted with SQL, and a
 * Hibernate entity manager over the same database reaches the plugin through mocked static
 * lookups. TaskPages hands out 5,000 tasks per project in slices, and every task's author resolves
 * to one identity. The plugin runs twice: the first run must clear the entity manager once per
 * page and record 20,000 requests, and the rerun must leave that count unchanged. Timings are only
 * printed, never asserted.
 */
package org.welvelix.processes.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.TaskService;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Measures the cost of the requests backfill on the processes side.
 *
 * <p>
 * Runs only when the system property {@code processes.upgrade.sizing} is set to {@code true}.
 */
@EnabledIfSystemProperty(named = "processes.upgrade.sizing", matches = "true")
class ProcessesRequestUpgradeSizingTest {

  /**
   * Loaded from the classpath by ClassLoaderResourceAccessor; it has to create the
   * PROCESSES_WORK_FLOW and PROCESSES_REQUEST tables that the raw SQL below writes and counts.
   */
  private static final String CHANGELOG             = "db/changelog/processes-rdbms.db.changelog-master.xml";

  /**
   * Work flows get ids 1 to 4 and project ids 101 to 104; TaskPages keys its offsets by those
   * project ids.
   */
  private static final int    PROCESSES             = 4;

  /**
   * Upper bound for TaskPages; 5,000 splits into exactly 25 pages of 200, so each project ends
   * with one empty page.
   */
  private static final int    TASKS_PER_PROCESS     = 5_000;

  /**
   * 4 × 5,000 = 20,000 requests expected after each run.
   */
  private static final int    EXPECTED_REQUESTS     = PROCESSES * TASKS_PER_PROCESS;

  @Test
  void theBackfillOfTwentyThousandRequestsIsSized() throws Exception {
    // the schema is created by Liquibase through a plain JDBC connection, the entities
    // run on a Hibernate JPA entity manager factory over the same in-memory database
    String url = "jdbc:hsqldb:mem:processes-upgrade-sizing-" + System.nanoTime();
    // The nanoTime suffix gives each run its own in-memory database; the connection stays open for
    // the whole test so count() can read what the plugin wrote through Hibernate.
    try (Connection connection = DriverManager.getConnection(url, "SA", "")) {
      Database database = DatabaseFactory.getInstance()
                                         .findCorrectDatabaseImplementation(new JdbcConnection(connection));
      // The schema must exist before the inserts below and before Hibernate starts, because
      // hbm2ddl.auto is none.
      new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), database).update(new Contexts(),
                                                                                   new LabelExpression());

      // 4 processes, each with many executed tasks (the requests to create)
      try (Statement statement = connection.createStatement()) {
        for (int process = 1; process <= PROCESSES; process++) {
          // Project id 100 + process is what the plugin's task query carries back to TaskPages;
          // every work flow shares space 7.
          statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, "
              + "ENABLED, CREATED_DATE, MODIFIED_DATE, PROJECT_ID, SPACE_ID) VALUES (" + process
              + ", 'Process " + process + "', 'description', 'summary', TRUE, CURRENT_DATE, "
              + "CURRENT_DATE, " + (100 + process) + ", 7)");
        }
      }
      connection.commit();

      // Only the two entities are mapped, and hbm2ddl.auto none makes Hibernate use the Liquibase
      // schema as it is.
      EntityManagerFactory entityManagerFactory =
                                                new HibernatePersistenceConfiguration("processes-upgrade-sizing").managedClass(WorkFlowEntity.class)
                                                                                                                 .managedClass(RequestEntity.class)
                                                                                                                 .property("jakarta.persistence.jdbc.url",
                                                                                                                           url)
                                                                                                                 .property("jakarta.persistence.jdbc.user",
                                                                                                                           "SA")
                                                                                                                 .property("jakarta.persistence.jdbc.password",
                                                                                                                           "")
                                                                                                                 .property("hibernate.hbm2ddl.auto",
                                                                                                                           "none")
                                                                                                                 .createEntityManagerFactory();
      EntityManager realEntityManager = entityManagerFactory.createEntityManager();
      // spy on the entity manager so we can verify the periodic clear()
      EntityManager entityManager = mock(EntityManager.class, delegatesTo(realEntityManager));
      EntityManagerService entityManagerService = mock(EntityManagerService.class);
      // The plugin receives the same spy through this service as through the static lookups below.
      when(entityManagerService.getEntityManager()).thenReturn(entityManager);

      TaskService taskService = mock(TaskService.class);
      TaskPages taskPages = new TaskPages();
      // Every findTasks call goes to taskPages, which reads the query (argument 0) and the limit
      // (argument 2).
      when(taskService.findTasks(any(TaskQuery.class), anyInt(), anyInt())).thenAnswer(taskPages);

      // the authors: constant resolution (all tasks are created by the same user)
      IdentityManager identityManager = mock(IdentityManager.class);
      Identity mary = new Identity("organization", "mary");
      mary.setId("31");
      // Only "mary" is stubbed; every generated task is created by mary, so each author resolves
      // to identity 31.
      when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(mary);

      // Both static mocks are active only inside this block; EntityManagerHolder is fully mocked,
      // while ExoContainerContext keeps its real methods except getService for
      // EntityManagerService.
      try (MockedStatic<EntityManagerHolder> holder = mockStatic(EntityManagerHolder.class);
           MockedStatic<ExoContainerContext> container =
                                                       mockStatic(ExoContainerContext.class, CALLS_REAL_METHODS)) {
        holder.when(EntityManagerHolder::get).thenReturn(entityManager);
        container.when(() -> ExoContainerContext.getService(EntityManagerService.class))
                 .thenReturn(entityManagerService);

        // WorkFlowDAO and RequestDAO are real instances, so requests really reach HSQLDB; the
        // project and space services are bare mocks.
        ProcessesRequestUpgradePlugin plugin =
                                             new ProcessesRequestUpgradePlugin(initParams(),
                                                                               new WorkFlowDAO(),
                                                                               new RequestDAO(),
                                                                               taskService,
                                                                               mock(ProjectService.class),
                                                                               identityManager,
                                                                               mock(SpaceService.class),
                                                                               entityManagerService);

        long start = System.currentTimeMillis();
        plugin.processUpgrade("7.2.0", "7.3.0");
        long firstRun = System.currentTimeMillis() - start;
        // full pages of 200 for each process, plus the final empty page of each
        int pages = PROCESSES * (TASKS_PER_PROCESS / 200 + 1);
        // 5,000 / 200 = 25 full pages plus the empty one is 26 per process, times 4 = 104 clear()
        // calls; this relies on the plugin asking for pages of 200.
        verify(entityManager, times(pages)).clear();
        // Counted through the JDBC connection, independently of the entity manager.
        assertEquals(EXPECTED_REQUESTS, count(connection));

        // Without the reset every project would return an empty page at once, and the rerun would
        // never see the tasks whose requests already exist.
        taskPages.reset();
        start = System.currentTimeMillis();
        plugin.processUpgrade("7.2.0", "7.3.0");
        long rerun = System.currentTimeMillis() - start;
        // An unchanged count of 20,000 shows the rerun recorded no duplicates.
        assertEquals(EXPECTED_REQUESTS, count(connection));

        System.out.println("SIZING ProcessesRequestUpgradePlugin, processes side only (task pages and "
            + "identities mocked), HSQLDB: " + EXPECTED_REQUESTS + " requests over " + PROCESSES
            + " processes, " + pages + " pages of 200, entity manager cleared after each page, first "
            + "run " + firstRun + " ms, rerun (nothing to record) " + rerun + " ms");
      } finally {
        // Manager first, then its factory, then SHUTDOWN drops the in-memory database.
        realEntityManager.close();
        entityManagerFactory.close();
        try (Statement statement = connection.createStatement()) {
          statement.execute("SHUTDOWN");
        }
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the result of next() is not checked.
   */
  private static int count(Connection connection) throws Exception { // NOSONAR
    try (Statement statement = connection.createStatement();
         ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM PROCESSES_REQUEST")) {
      result.next();
      return result.getInt(1);
    }
  }

  /**
   * Supplies the single product.group.id parameter the plugin constructor reads.
   */
  private static InitParams initParams() {
    InitParams params = new InitParams();
    // The plugin is built with product.group.id set to org.welvelix.processes.
    ValueParam groupId = new ValueParam();
    groupId.setName("product.group.id");
    groupId.setValue("org.welvelix.processes");
    params.addParameter(groupId);
    return params;
  }

  /**
   * Simulates the TaskService pages: each call returns the next page of tasks of the project
   * requested through the query, with deterministic task ids.
   */
  private static final class TaskPages implements Answer<List<TaskDto>> {

    /**
     * Offset of the next task per project id; a missing key means the project starts at 0.
     */
    private final Map<Long, Integer> nextIndex = new HashMap<>();

    /**
     * Restarts every project from its first task.
     */
    void reset() { // NOSONAR
      nextIndex.clear();
    }

    @Override
    public List<TaskDto> answer(InvocationOnMock invocation) {
      TaskQuery query = invocation.getArgument(0);
      int limit = invocation.getArgument(2);
      // Only the first project id of the query is read, so each call is served as a single-project
      // query.
      long projectId = query.getProjectIds().get(0);
      int from = nextIndex.getOrDefault(projectId, 0);
      // From 4,800 with limit 200 gives to = 5,000; the next call has from = to = 5,000 and
      // returns an empty list.
      int to = Math.min(from + limit, TASKS_PER_PROCESS);
      nextIndex.put(projectId, to);
      List<TaskDto> page = new ArrayList<>();
      for (int index = from; index < to; index++) {
        TaskDto task = new TaskDto();
        // Project 101, index 42 gives id 101,000,042; ids never collide across projects because
        // index stays below 1,000,000.
        task.setId(projectId * 1_000_000L + index);
        // Matches the only identity stubbed on the identity manager.
        task.setCreatedBy("mary");
        page.add(task);
      }
      return page;
    }
  }
}
