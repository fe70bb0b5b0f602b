/*
 * Checks the request-state handling of RequestDAO: the archived and canceled flags on
 * RequestEntity, the archive filter of the four-argument isRequest, the chunked findByTaskIds
 * lookup and the keyset reads of findWithoutStateAfter. The class setup persists five task rows
 * and four requests on tasks 1 to 4 with different state values. It also persists 1290 requests of
 * workflow 8 on ids 11 to 1300, built without state and without task rows. Each test opens its own
 * EntityManager, and a static mock, closed after the test, stubs EntityManagerHolder.get to return
 * it.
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
 * Unit tests for the criteria of the request states : the archived (requester side) and canceled ones, kept on
 * {@link RequestEntity} and filtered by {@code RequestDAO}.
 */
public class RequestStateDAOTest {

  private static EntityManagerFactory entityManagerFactory;

  private EntityManager entityManager;

  /**
   * Mockito binds this static mock to the thread, so it is closed after each test before the next
   * test opens another.
   */
  private MockedStatic<EntityManagerHolder> entityManagerHolder;

  /**
   * Only the find tests use this instance; the predicate test calls the static isRequest.
   */
  private final RequestDAO requestDAO = new RequestDAO();

  /**
   * Creates five tasks, four requests with their state and 1290 request records without state.
   */
  @BeforeClass
  public static void createRequests() {
    // create-drop creates the request and task tables with the factory and drops them when
    // dropRequests closes it.
    entityManagerFactory = new HibernatePersistenceConfiguration("processes-request-state-dao-test")
                                                                                                     .managedClass(RequestEntity.class)
                                                                                                     .managedClass(TestTaskEntity.class)
                                                                                                     .property("jakarta.persistence.jdbc.url",
                                                                                                               "jdbc:hsqldb:mem:processes-request-state-dao;shutdown=true")
                                                                                                     .property("jakarta.persistence.jdbc.user", "SA")
                                                                                                     .property("jakarta.persistence.jdbc.password", "")
                                                                                                     .property("hibernate.hbm2ddl.auto",
                                                                                                               "create-drop")
                                                                                                     .createEntityManagerFactory();
    EntityManager em = entityManagerFactory.createEntityManager();
    em.getTransaction().begin();
    LongStream.rangeClosed(1, 5).forEach(id -> em.persist(new TestTaskEntity(id))); // 5 is a plain task.
    // The last two arguments set the canceled state, then the archived state, as the assertions on
    // tasks 1 and 4 show.
    em.persist(new RequestEntity(1L, 7L, 100L, false, Boolean.TRUE)); // Archived, not canceled.
    em.persist(new RequestEntity(2L, 7L, 100L, Boolean.FALSE, Boolean.FALSE)); // Explicitly not, like the absence.
    // Built with the three-argument constructor, so it has no state and is the first record that
    // findWithoutStateAfter returns.
    em.persist(new RequestEntity(3L, 7L, 100L));
    em.persist(new RequestEntity(4L, 7L, 100L, true, Boolean.FALSE)); // Canceled.
    LongStream.rangeClosed(11, 1300).forEach(taskId -> em.persist(new RequestEntity(taskId, 8L, 100L))); // Unfilled - forces the chunks.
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
    entityManagerHolder = Mockito.mockStatic(EntityManagerHolder.class);
    entityManagerHolder.when(EntityManagerHolder::get).thenReturn(entityManager);
  }

  @After
  public void closeEntityManager() {
    entityManagerHolder.close();
    entityManager.close();
  }

  @Test
  public void isRequestFiltersOnTheRequestersArchive() {
    // TRUE keeps only task 1. FALSE keeps 2, 3 and 4: it treats task 3's missing state like task
    // 2's explicit FALSE and keeps the canceled task 4. null turns the archive filter off, and
    // task 5 never appears because it has no request.
    Assert.assertEquals(Set.of(1L), tasks(Boolean.TRUE));
    Assert.assertEquals(Set.of(2L, 3L, 4L), tasks(Boolean.FALSE)); // FALSE or absent - no archive either way.
    Assert.assertEquals(Set.of(1L, 2L, 3L, 4L), tasks(null)); // No archive filter.
  }

  @Test
  public void findByTaskIdsReadsEveryChunkWithTheState() {
    // 1300 ids - the reads must cross the chunks to find the high ranges.
    Map<Long, RequestEntity> records = requestDAO.findByTaskIds(LongStream.rangeClosed(1, 1300).boxed().toList());

    Assert.assertEquals(1294, records.size()); // 4 requests + 1290 unfilled definitions.
    Assert.assertTrue(records.get(1L).isArchivedRequest());
    Assert.assertFalse(records.get(1L).isCanceledRequest());
    Assert.assertTrue(records.get(4L).isCanceledRequest());
    Assert.assertFalse(records.get(3L).isCanceledRequest());
    Assert.assertFalse(records.get(3L).isArchivedRequest());
    Assert.assertEquals(Long.valueOf(8L), records.get(1300L).getWorkFlowId()); // Late in the chunks.
    Assert.assertFalse(records.containsKey(5L)); // A plain task has no definition.
  }

  @Test
  public void findWithoutStateAfterReadsTheUnfilledRecordsByKeyset() {
    // The first argument is the last task id already seen and the second the page size. Records
    // without state are 3 and 11 to 1300, task 2 counting as filled because it was given explicit
    // FALSE values. Reading after 0 with size 3 gives 3, 11, 12; reading after 11 with size 2
    // gives 12, 13.
    List<Long> first = requestDAO.findWithoutStateAfter(0, 3).stream().map(RequestEntity::getTaskId).toList();
    List<Long> next = requestDAO.findWithoutStateAfter(11, 2).stream().map(RequestEntity::getTaskId).toList();

    Assert.assertEquals(List.of(3L, 11L, 12L), first); // 1, 2 and 4 are filled - ordered by id.
    Assert.assertEquals(List.of(12L, 13L), next); // Starts after the given id.
  }

  /**
   * Restricts a task query by the four-argument isRequest with the given archive filter and
   * returns the matched task ids as a set, so order does not matter.
   */
  private Set<Long> tasks(Boolean archivedRequest) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<TestTaskEntity> query = cb.createQuery(TestTaskEntity.class);
    Root<TestTaskEntity> task = query.from(TestTaskEntity.class);
    query.select(task).where(RequestDAO.isRequest(cb, query, task.get("id"), archivedRequest));
    return entityManager.createQuery(query).getResultList().stream().map(t -> t.id).collect(Collectors.toSet());
  }

  /**
   * A plain task - the request definitions name it only by its identifier.
   */
  @Entity(name = "RequestStateTestTask")
  @Table(name = "REQUEST_STATE_TEST_TASK")
  public static class TestTaskEntity {
    @Id
    @Column(name = "ID")
    private Long id;

    public TestTaskEntity() {
      // Needed by the persistence provider.
    }

    TestTaskEntity(long id) {
      this.id = id;
    }
  }

}
