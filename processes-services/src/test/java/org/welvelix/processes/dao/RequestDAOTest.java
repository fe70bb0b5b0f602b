/*
 * Checks the static criteria predicates and the lookup methods of RequestDAO against an in-memory
 * HSQLDB database that is built once per class. The class setup persists five task rows and the
 * request records that point at tasks by id. These include one request with no task row and 1600
 * requests of a third process whose ids lie past every task row. Before each test a fresh
 * EntityManager is created, and a static mock stubs EntityManagerHolder.get to return it, so the
 * DAO instance methods read the same data. After each test the mock is closed, then the manager.
 */
package org.welvelix.processes.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.processes.entity.RequestEntity;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Unit tests for {@link RequestDAO} - the criteria of the requests.
 * <p>
 * The queries are built over an in-memory task entity whose rows are the tasks the requests point to.
 */
public class RequestDAOTest {

  /**
   * Workflow id whose requests point at tasks 1, 2 and 3, and at task 6, which has no task row.
   */
  private static final long PROCESS = 7L;

  /**
   * Workflow id with a single request, on task 4.
   */
  private static final long SECOND_PROCESS = 8L;

  /** The shared engine - the tables live as long as the class lives. */
  private static EntityManagerFactory entityManagerFactory;

  /**
   * Opened per test and handed out through the stubbed holder; closed in closeEntityManager.
   */
  private EntityManager entityManager;

  /** The manager of the DAO is static ; each test opens a fresh EntityManager. */
  private MockedStatic<EntityManagerHolder> entityManagerHolder;

  /**
   * The find tests call this instance while the holder stub is active.
   */
  private final RequestDAO requestDAO = new RequestDAO();

  /** Creates the tasks and the request records of the processes. */
  @BeforeClass
  public static void createRequests() {
    // create-drop builds both tables when the factory is made and drops them when dropRequests
    // closes it; with shutdown=true HSQLDB discards the in-memory database once its last
    // connection closes.
    entityManagerFactory = new HibernatePersistenceConfiguration("processes-request-dao-test")
                                                                                              .managedClass(RequestEntity.class)
                                                                                              .managedClass(TestTaskEntity.class)
                                                                                              .property("jakarta.persistence.jdbc.url",
                                                                                                        "jdbc:hsqldb:mem:processes-request-dao;shutdown=true")
                                                                                              .property("jakarta.persistence.jdbc.user", "SA")
                                                                                              .property("jakarta.persistence.jdbc.password", "")
                                                                                              .property("hibernate.hbm2ddl.auto", "create-drop")
                                                                                              .createEntityManagerFactory();
    EntityManager em = entityManagerFactory.createEntityManager();
    em.getTransaction().begin();
    // Tasks 1, 2, 4 and 5 belong to project 10 and task 3 to project 11; task 5 gets no request.
    em.persist(new TestTaskEntity(1, 10));
    em.persist(new TestTaskEntity(2, 10));
    em.persist(new TestTaskEntity(3, 11));
    em.persist(new TestTaskEntity(4, 10));
    em.persist(new TestTaskEntity(5, 10));
    em.persist(new RequestEntity(1L, PROCESS, 100L));
    em.persist(new RequestEntity(2L, PROCESS, 100L));
    em.persist(new RequestEntity(3L, PROCESS, 100L));
    em.persist(new RequestEntity(4L, SECOND_PROCESS, 100L));
    em.persist(new RequestEntity(6L, PROCESS, 100L)); // No task row for this request.
    // 1600 requests of workflow 9 on ids 1001 to 2600, none with a task row, so only the id
    // lookups see them; they push the id list of findWorkFlowIdsByTaskIds across the chunk
    // boundaries.
    LongStream.rangeClosed(1001, 2600)
              .forEach(taskId -> em.persist(new RequestEntity(taskId, 9L, 100L)));
    em.getTransaction().commit();
    em.close();
  }

  @AfterClass
  public static void dropRequests() {
    entityManagerFactory.close();
  }

  @Before
  public void openEntityManager() {
    entityManager = entityManagerFactory.createEntityManager();
    // Mockito binds a static mock to the current thread, and a second mockStatic on the same class
    // fails while one is open, hence the close after every test.
    entityManagerHolder = Mockito.mockStatic(EntityManagerHolder.class);
    entityManagerHolder.when(EntityManagerHolder::get).thenReturn(entityManager);
  }

  @After
  public void closeEntityManager() {
    entityManagerHolder.close();
    entityManager.close();
  }

  @Test
  public void requestOfKeepsOnlyTheTasksOfTheProcessRequests() {
    // Only tasks with a row can match, so request 6 never appears; several workflow ids give the
    // union of their tasks.
    Assert.assertEquals(Set.of(1L, 2L, 3L), tasksOf(List.of(PROCESS)));
    Assert.assertEquals(Set.of(4L), tasksOf(List.of(SECOND_PROCESS)));
    Assert.assertEquals(Set.of(1L, 2L, 3L, 4L), tasksOf(List.of(PROCESS, SECOND_PROCESS)));
  }

  @Test
  public void requestOfWithNoProcessAnswersNoTask() {
    // No process - no task.
    Assert.assertEquals(Set.of(), tasksOf(List.of()));
  }

  @Test
  public void requestOfNarrowsAProjectQueryAndItsCount() {
    // Project 10 holds tasks 1, 2, 4 and 5, and only 1 and 2 carry a PROCESS request, so the count
    // is 2: requestOf combines with another where clause and works under a count select.
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> query = cb.createQuery(Long.class);
    Root<TestTaskEntity> task = query.from(TestTaskEntity.class);
    query.select(cb.count(task))
         .where(cb.equal(task.get("projectId"), 10L), RequestDAO.requestOf(cb, query, task.get("id"), List.of(PROCESS)));
    Assert.assertEquals(Long.valueOf(2L), entityManager.createQuery(query).getSingleResult());
  }

  @Test
  public void isRequestKeepsEveryRequestAndNoPlainTask() {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TestTaskEntity> query = cb.createQuery(TestTaskEntity.class);
    Root<TestTaskEntity> task = query.from(TestTaskEntity.class);
    // isRequest ignores the workflow: tasks 1 to 4 have requests, task 5 has none, and the
    // requests on 6 and on 1001 to 2600 match no task row.
    query.select(task).where(RequestDAO.isRequest(cb, query, task.get("id")));
    Assert.assertEquals(Set.of(1L, 2L, 3L, 4L),
                        entityManager.createQuery(query).getResultList().stream().map(t -> t.id).collect(Collectors.toSet()));

    CriteriaQuery<Long> count = cb.createQuery(Long.class);
    Root<TestTaskEntity> countedTask = count.from(TestTaskEntity.class);
    // Within project 10 the requests are on tasks 1, 2 and 4, which gives 3.
    count.select(cb.count(countedTask))
         .where(cb.equal(countedTask.get("projectId"), 10L), RequestDAO.isRequest(cb, count, countedTask.get("id")));
    Assert.assertEquals(Long.valueOf(3L), entityManager.createQuery(count).getSingleResult());
  }

  @Test
  public void findWorkFlowIdsByTaskIdsReadsEveryChunk() {
    // 2600 ids - the reads must cross the chunks to find the late requests.
    List<Long> taskIds = LongStream.rangeClosed(1, 2600).boxed().toList();
    Map<Long, Long> workFlowIds = requestDAO.findWorkFlowIdsByTaskIds(taskIds);

    // 1605 is the five requests on ids 1, 2, 3, 4 and 6 plus the 1600 on ids 1001 to 2600.
    Assert.assertEquals(1605, workFlowIds.size()); // The requests found among the ids.
    Assert.assertEquals(Long.valueOf(PROCESS), workFlowIds.get(3L));
    Assert.assertEquals(Long.valueOf(SECOND_PROCESS), workFlowIds.get(4L));
    Assert.assertEquals(Long.valueOf(9L), workFlowIds.get(2600L)); // Late in the chunks.
    Assert.assertEquals(null, workFlowIds.get(5L)); // No request - answered by the absence.
  }

  @Test
  public void findTaskIdsByWorkFlowIdReadsEveryRecordOfTheProcess() {
    // Reads request records only, so task 6 is returned even though it has no task row; the
    // expected lists are in ascending task id order.
    Assert.assertEquals(List.of(1L, 2L, 3L, 6L), requestDAO.findTaskIdsByWorkFlowId(PROCESS));
    Assert.assertEquals(List.of(4L), requestDAO.findTaskIdsByWorkFlowId(SECOND_PROCESS));
  }

  /**
   * Selects the tasks that requestOf matches for the given workflow ids and returns their ids as a
   * set, so the assertions ignore order.
   */
  private Set<Long> tasksOf(Collection<Long> workFlowIds) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TestTaskEntity> query = cb.createQuery(TestTaskEntity.class);
    Root<TestTaskEntity> task = query.from(TestTaskEntity.class);
    query.select(task).where(RequestDAO.requestOf(cb, query, task.get("id"), workFlowIds));
    return entityManager.createQuery(query).getResultList().stream().map(t -> t.id).collect(Collectors.toSet());
  }

  /**
   * A plain task of a project.
   */
  @Entity(name = "RequestOfTestTask")
  @Table(name = "REQUEST_OF_TEST_TASK")
  public static class TestTaskEntity {
    @Id
    @Column(name = "ID")
    private Long id;

    /**
     * Lets a test combine the request predicates with a project filter.
     */
    @Column(name = "PROJECT_ID")
    private Long  projectId;

    public TestTaskEntity() {
      // Needed by the persistence provider.
    }

    TestTaskEntity(long id, long projectId) {
      this.id = id;
      this.projectId = projectId;
    }
  }

}
