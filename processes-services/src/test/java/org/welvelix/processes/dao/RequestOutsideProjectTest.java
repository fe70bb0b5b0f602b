/*
 * Checks RequestDAO.outsideProject, together with RequestDAO.requestOf, on a three-level model
 * where a task reaches its project only through a nullable status that holds a nullable project.
 * The class setup persists two projects, three statuses and six tasks covering each case. These
 * are a task inside the target project, one in another project, one with no status and one with a
 * status but no project. Two more are outside but dropped, one by workflow and one for having no
 * request. The test applies both predicates to a count and to an ordered id list, checking both
 * the number and the identity of the matched tasks.
 */
package org.welvelix.processes.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.welvelix.processes.entity.RequestEntity;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link RequestDAO#outsideProject} - a request outside a project is a request of another project or of
 * no project.
 * <p>
 * The project of a task is reached through its status (task -> status -> project).
 */
class RequestOutsideProjectTest {

  /**
   * Workflow id of the requests on tasks 1 to 4.
   */
  private static final long PROCESS = 7L;

  /**
   * Id of the project the predicate measures against; it matches the project persisted as target.
   */
  private static final long TARGET = 20L;

  private static EntityManagerFactory entityManagerFactory;

  @BeforeAll
  static void createTasks() {
    // The request records and the three test levels are managed; create-drop creates their tables
    // here and drops them when dropTasks closes the factory.
    entityManagerFactory = new HibernatePersistenceConfiguration("processes-outside-project-test")
                                                                                                  .managedClass(RequestEntity.class)
                                                                                                  .managedClass(TestProject.class)
                                                                                                  .managedClass(TestStatus.class)
                                                                                                  .managedClass(TestTask.class)
                                                                                                  .property("jakarta.persistence.jdbc.url",
                                                                                                            "jdbc:hsqldb:mem:processes-outside-project;shutdown=true")
                                                                                                  .property("jakarta.persistence.jdbc.user", "SA")
                                                                                                  .property("jakarta.persistence.jdbc.password", "")
                                                                                                  .property("hibernate.hbm2ddl.auto",
                                                                                                            "create-drop")
                                                                                                  .createEntityManagerFactory();
    EntityManager em = entityManagerFactory.createEntityManager();
    em.getTransaction().begin();

    // Projects are persisted first, then statuses, then tasks, so each many-to-one target is
    // persisted before the row that points to it.
    TestProject target = new TestProject(20);
    TestProject former = new TestProject(10);
    em.persist(target);
    em.persist(former);

    TestStatus inTarget = new TestStatus(2001, target); // Task 1 - the target project.
    TestStatus inFormer = new TestStatus(1001, former); // Tasks 2, 5 and 6 - a former project.
    TestStatus inNoProject = new TestStatus(3001, null); // Task 4 - a task outside any project.
    em.persist(inTarget);
    em.persist(inFormer);
    em.persist(inNoProject);

    em.persist(new TestTask(1, inTarget)); // Inside.
    em.persist(new TestTask(2, inFormer)); // Outside - another project.
    em.persist(new TestTask(3, null)); // Outside - no status.
    em.persist(new TestTask(4, inNoProject)); // Outside - no project.
    em.persist(new TestTask(5, inFormer)); // Outside - but not of the process.
    em.persist(new TestTask(6, inFormer)); // Outside - but not a request.

    // Tasks 1 to 4 get a PROCESS request; task 5 gets a request of workflow 8 and task 6 none, so
    // requestOf drops both before outsideProject applies.
    for (long taskId = 1; taskId <= 4; taskId++) {
      em.persist(new RequestEntity(taskId, PROCESS, 100L));
    }
    em.persist(new RequestEntity(5L, 8L, 100L)); // Outside but of another process.
    em.getTransaction().commit();
    em.close();
  }

  @AfterAll
  static void dropTasks() {
    entityManagerFactory.close();
  }

  @Test
  void theRequestsOutsideTheProjectAreThoseInAnotherProjectOrInNone() {
    // No EntityManagerHolder mock is needed: only the static predicate builders are called, and
    // each receives the builder and query directly.
    EntityManager em = entityManagerFactory.createEntityManager();
    try {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Long> count = cb.createQuery(Long.class);
      Root<TestTask> task = count.from(TestTask.class);
      // Of tasks 1 to 4 only task 1 reaches project 20. Tasks 2, 3 and 4 are outside through
      // another project, a missing status and a missing project, so the expected count is 3.
      count.select(cb.countDistinct(task))
           .where(RequestDAO.requestOf(cb, count, task.get("id"), List.of(PROCESS)),
                  RequestDAO.outsideProject(cb, task, TARGET));
      // Tasks 2, 3 and 4.
      Assertions.assertEquals(3L, em.createQuery(count).getSingleResult());

      // A second query gets its own root, since a Root belongs to the query that created it; the
      // ascending order makes the list comparison exact.
      CriteriaQuery<Long> ids = cb.createQuery(Long.class);
      Root<TestTask> idTask = ids.from(TestTask.class);
      ids.select(idTask.get("id"))
         .where(RequestDAO.requestOf(cb, ids, idTask.get("id"), List.of(PROCESS)),
                RequestDAO.outsideProject(cb, idTask, TARGET))
         .orderBy(cb.asc(idTask.get("id")));
      Assertions.assertEquals(List.of(2L, 3L, 4L), em.createQuery(ids).getResultList()); // Task 1 is inside.
    } finally {
      // Closed in finally so that a failed assertion does not leave the manager open.
      em.close();
    }
  }

  /**
   * A project.
   */
  @Entity(name = "OutsideTestProject")
  @Table(name = "OUTSIDE_TEST_PROJECT")
  public static class TestProject {
    @Id
    @Column(name = "ID")
    private Long id;

    public TestProject() {
      // Needed by the persistence provider.
    }

    TestProject(long id) {
      this.id = id;
    }
  }

  /**
   * The middle grain - carries the link to a (possibly absent) project.
   */
  @Entity(name = "OutsideTestStatus")
  @Table(name = "OUTSIDE_TEST_STATUS")
  public static class TestStatus {
    @Id
    @Column(name = "ID")
    private Long         id;

    /**
     * Nullable link: a status with no project places its tasks outside any project.
     */
    @ManyToOne
    @JoinColumn(name = "PROJECT_ID")
    private TestProject  project;

    public TestStatus() {
      // Needed by the persistence provider.
    }

    TestStatus(long id, TestProject project) {
      this.id = id;
      this.project = project;
    }
  }

  /**
   * The task - a (possibly absent) status, not a projectId.
   */
  @Entity(name = "OutsideTestTask")
  @Table(name = "OUTSIDE_TEST_TASK")
  public static class TestTask {
    @Id
    @Column(name = "ID")
    private Long       id;

    /**
     * Nullable link: a task without a status has no project either.
     */
    @ManyToOne
    @JoinColumn(name = "STATUS_ID")
    private TestStatus status;

    public TestTask() {
      // Needed by the persistence provider.
    }

    TestTask(long id, TestStatus status) {
      this.id = id;
      this.status = status;
    }
  }

}
