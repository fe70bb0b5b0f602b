/*
 * Runs WorkFlowDAO's project lookups against a real in-memory HSQLDB schema generated from
 * WorkFlowEntity, seeded with four processes spread over projects 10 and 11 and spaces 3 and 4.
 * The class setup persists these fixtures once and keeps their generated ids in static fields.
 * Each test gets a fresh EntityManager, handed out by a static mock of EntityManagerHolder.get,
 * and teardown closes the mock before the manager. The assertions pin the row layout, the sort
 * order, the space filter of findProcessesOfProjects, and the empty and null answers for a project
 * with no process.
 */
package org.welvelix.processes.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.Date;
import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.processes.entity.WorkFlowEntity;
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
 * Project-level lookups of the processes feeding a space, against the actual
 * query.
 */
public class WorkFlowDAOProcessesOfProjectsTest {

  /**
   * Built once for the whole class; closing it in dropProcesses ends the create-drop schema.
   */
  private static EntityManagerFactory entityManagerFactory;

  /**
   * Generated ids of the fixtures, read back after persist so that no assertion hardcodes an id.
   */
  private static long               expenseReport;

  private static long               trainingRequest;

  private static long               laptopRequest;

  private EntityManager             entityManager;

  private MockedStatic<EntityManagerHolder> entityManagerHolder;

  private final WorkFlowDAO         workFlowDAO = new WorkFlowDAO();

  @BeforeClass
  public static void createProcesses() { // NOSONAR Test drives the lifecycle
    // create-drop builds the tables from the single managed entity when the factory opens and
    // drops them when it closes, so each run starts from an empty database.
    entityManagerFactory = new HibernatePersistenceConfiguration("processes-of-projects-test")
                                                                                              .managedClass(WorkFlowEntity.class)
                                                                                              .property("jakarta.persistence.jdbc.url",
                                                                                                        "jdbc:hsqldb:mem:processes-of-projects;shutdown=true")
                                                                                              .property("jakarta.persistence.jdbc.user",
                                                                                                        "SA")
                                                                                              .property("jakarta.persistence.jdbc.password",
                                                                                                        "")
                                                                                              .property("hibernate.hbm2ddl.auto",
                                                                                                        "create-drop")
                                                                                              .createEntityManagerFactory();
    EntityManager em = entityManagerFactory.createEntityManager();
    em.getTransaction().begin();
    // Persist order matters: Training request goes first so it gets the lowest id, which the
    // first-process lookup and the id ordering assertions rely on.
    trainingRequest = createProcess(em, "Training request", 10L, 3L);
    expenseReport = createProcess(em, "Expense report", 10L, 3L);
    laptopRequest = createProcess(em, "Laptop request", 11L, 3L);
    // This process is in project 10 but space 4, so the space-3 lookups filter it out, while
    // findWorkFlowIdsByProjectId(10L) still counts it and returns three ids.
    createProcess(em, "Quote approval", 10L, 4L);
    em.getTransaction().commit();
    em.close();
  }

  @AfterClass
  public static void dropProcesses() { // NOSONAR Test drives the lifecycle
    entityManagerFactory.close();
  }

  @Before
  public void openEntityManager() { // NOSONAR Test drives the lifecycle
    entityManager = entityManagerFactory.createEntityManager();
    // Mockito static mocks are bound to the current thread, so EntityManagerHolder.get answers
    // this test's manager only on this thread.
    entityManagerHolder = Mockito.mockStatic(EntityManagerHolder.class);
    entityManagerHolder.when(EntityManagerHolder::get).thenReturn(entityManager);
  }

  @After
  public void closeEntityManager() { // NOSONAR Test drives the lifecycle
    // The static mock has to be closed before the next @Before registers another one on the same
    // thread, otherwise mockStatic fails.
    entityManagerHolder.close();
    entityManager.close();
  }

  @Test
  public void theProcessesOfTheSpaceFeedingTheProjectsComeBackByTitle() {
    // Each row is read as project id, process id, title. With space 3 the Quote approval row is
    // excluded, leaving Expense report before Training request by title.
    List<String> rows = workFlowDAO.findProcessesOfProjects(List.of(10L), 3L)
                                   .stream()
                                   .map(row -> row[0] + "/" + row[1] + "/" + row[2])
                                   .toList();
    // sorted by process title
    Assert.assertEquals(List.of("10/" + expenseReport + "/Expense report",
                                "10/" + trainingRequest + "/Training request"),
                        rows);
    // the rows of every listed project come back
    Assert.assertEquals(3, workFlowDAO.findProcessesOfProjects(List.of(10L, 11L), 3L).size());
    // Index 1 of a row is the process id. It is compared to a boxed Long, so equals only holds if
    // the row holds a Long there.
    Assert.assertEquals(Long.valueOf(laptopRequest),
                        workFlowDAO.findProcessesOfProjects(List.of(11L), 3L).get(0)[1]);
  }

  @Test
  public void theLookupByProjectAnswersTheFirstProcessOfASharedProject() {
    // Project 10 has three processes across two spaces, and the first persisted one, Training
    // request, is the one expected.
    Assert.assertEquals(Long.valueOf(trainingRequest), workFlowDAO.getWorkFlowByProjectId(10L).getId());
    // a project feeding no process answers null
    Assert.assertNull(workFlowDAO.getWorkFlowByProjectId(12L));
  }

  @Test
  public void everyProcessFeedingAProjectComesBackById() {
    List<Long> ids = workFlowDAO.findWorkFlowIdsByProjectId(10L);
    Assert.assertEquals(3, ids.size());
    // sorted by id
    Assert.assertEquals(ids.stream().sorted().toList(), ids);
    // Given ascending ids, the first two entries are project 10's space-3 processes in persist
    // order, and the third is Quote approval.
    Assert.assertEquals(List.of(trainingRequest, expenseReport), ids.subList(0, 2));
    Assert.assertEquals(List.of(laptopRequest), workFlowDAO.findWorkFlowIdsByProjectId(11L));
    // a project feeding no process simply comes back empty
    Assert.assertEquals(List.of(), workFlowDAO.findWorkFlowIdsByProjectId(12L));
  }

  @Test
  public void noProjectReadsNothing() {
    // An empty project list yields an empty list, whatever the space.
    Assert.assertEquals(List.of(), workFlowDAO.findProcessesOfProjects(List.of(), 3L));
  }

  private static long createProcess(EntityManager em, String title, long projectId, long spaceId) {
    WorkFlowEntity workFlow = new WorkFlowEntity();
    workFlow.setTitle(title);
    workFlow.setDescription("description");
    workFlow.setSummary("summary");
    workFlow.setEnabled(true);
    workFlow.setCreatedDate(new Date());
    workFlow.setModifiedDate(new Date());
    workFlow.setProjectId(projectId);
    workFlow.setSpaceId(spaceId);
    em.persist(workFlow);
    // The id is read before the commit in createProcesses, so this relies on persist assigning the
    // generated id.
    return workFlow.getId();
  }
}
