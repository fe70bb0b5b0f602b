/*
 * Runs ProcessesStorageImpl's workflow deletion, save and read methods against a fresh in-memory
 * HSQLDB database built from the Liquibase changelog, with Hibernate managing the three workflow
 * entities and most other collaborators mocked. Each test seeds and counts rows over a plain JDBC
 * connection, while the storage works through a single JPA entity manager handed out by a static
 * mock of EntityManagerHolder. The test itself begins, then commits or rolls back that entity
 * manager's transaction around each storage call. Row counts then show whether deletions and saves
 * landed together or not at all. Stubbed methods on a spied DAO inject failures partway through an
 * operation to exercise the rollback path.
 */
package org.welvelix.processes.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.service.ProcessesAttachmentService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.service.CommentService;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.welvelix.task.service.TaskService;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Checks deleting and saving a process over a real JPA unit: each either
 * happens whole or rolls back together.
 */
public class ProcessesStorageDeletionTest {

  /**
   * Master changelog loaded from the test classpath; it defines the schema the entities must
   * match, since Hibernate is told not to generate one.
   */
  private static final String CHANGELOG = "db/changelog/processes-rdbms.db.changelog-master.xml";

  /**
   * Plain JDBC connection used to seed rows and to count them, separate from the JPA session under
   * test.
   */
  private Connection connection;

  private EntityManagerFactory entityManagerFactory;

  private EntityManager entityManager;

  /**
   * Registered on the current thread until closed in dropSchema; Mockito throws on a second static
   * mock of the same class on one thread, so that close has to run after every test.
   */
  private MockedStatic<EntityManagerHolder> entityManagerHolder;

  /**
   * Mocked so the deletion test can check that removing rows never calls the project service.
   */
  private ProjectService projectService;

  /**
   * Spy over the real DAO: calls run the real code unless a test stubs delete or update to fail.
   */
  private WorkFlowDAO workFlowDAO;

  /**
   * Answers only for identity 5, the creator id used by every save and by the read test.
   */
  private IdentityManager identityManager;

  /**
   * Stubbed for label 7 in project 10 and label 8 in project 11; any other id, such as 0 or 9,
   * gets null from the mock.
   */
  private LabelService labelService;

  private ProcessesStorageImpl storage;

  @Before
  public void createSchema() throws Exception {
    // The nanoTime suffix gives each test its own in-memory database name, so rows from one test
    // cannot leak into the next.
    String url = "jdbc:hsqldb:mem:processes-deletion-" + System.nanoTime();
    this.connection = DriverManager.getConnection(url, "SA", "");
    Liquibase liquibase = new Liquibase(CHANGELOG,
                                        new ClassLoaderResourceAccessor(),
                                        DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(this.connection)));
    // Empty contexts and labels mean no changeset is filtered out, so all PROCESSES_* tables exist
    // before seeding.
    liquibase.update(new Contexts(), new LabelExpression());

    try (Statement statement = this.connection.createStatement()) {
      // Rows written directly over JDBC, never through JPA.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, ENABLED, "
          + "CREATED_DATE, MODIFIED_DATE, PROJECT_ID) "
          + "VALUES (1, 'Leave', 'd', 's', TRUE, CURRENT_DATE, CURRENT_DATE, 10)");
      // Workflow 2 shares project 10 and is the neighbour whose rows must survive deleting
      // workflow 1.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, ENABLED, "
          + "CREATED_DATE, MODIFIED_DATE, PROJECT_ID) "
          + "VALUES (2, 'Training', 'd', 's', TRUE, CURRENT_DATE, CURRENT_DATE, 10)");
      // Draft work 50 belongs to workflow 1 and is expected to go with it.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK (WORK_ID, TITLE, DESCRIPTION, WORKFLOW_ID, IS_DRAFT, "
          + "CREATED_DATE, MODIFIED_DATE) "
          + "VALUES (50, 'draft', 'draft', 1, TRUE, CURRENT_DATE, CURRENT_DATE)");
      // Workflow 1 gets two requests (100, 101) and workflow 2 one (200), which is where the later
      // counts of 2 and 1 come from.
      statement.executeUpdate("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (100, 1, 5)");
      statement.executeUpdate("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (101, 1, 6)");
      statement.executeUpdate("INSERT INTO PROCESSES_REQUEST (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (200, 2, 5)");
      // Label 9 on workflow 2 lets the label tests show another process keeps its labels;
      // labelService has no stub for it.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) VALUES (2, 9)");
    }
    // Commits the seed so the JPA side, on its own connection, can see these rows.
    this.connection.commit();

    // Hibernate knows only these three entity classes, and with hbm2ddl.auto set to none it leaves
    // the Liquibase schema as built.
    HibernatePersistenceConfiguration configuration = new HibernatePersistenceConfiguration("processes-deletion-test")
                                                                                             .managedClass(WorkFlowEntity.class)
                                                                                             .managedClass(WorkEntity.class)
                                                                                             .managedClass(RequestEntity.class)
                                                                                             .property("jakarta.persistence.jdbc.url",
                                                                                                       url)
                                                                                             .property("jakarta.persistence.jdbc.user",
                                                                                                       "SA")
                                                                                             .property("jakarta.persistence.jdbc.password",
                                                                                                       "")
                                                                                             .property("hibernate.hbm2ddl.auto",
                                                                                                       "none");
    this.entityManagerFactory = configuration.createEntityManagerFactory();
    // One entity manager, shared by the test, which drives its transaction, and by anything that
    // fetches it through the holder.
    this.entityManager = this.entityManagerFactory.createEntityManager();

    this.entityManagerHolder = Mockito.mockStatic(EntityManagerHolder.class);
    // Any EntityManagerHolder.get call on this thread returns the test's entity manager, so work
    // done through the holder falls inside the transaction the test begins.
    this.entityManagerHolder.when(EntityManagerHolder::get).thenReturn(this.entityManager);

    this.projectService = mock(ProjectService.class);
    this.identityManager = mock(IdentityManager.class);
    when(this.identityManager.getIdentity(5L)).thenReturn(new Identity("organization", "john"));
    this.labelService = mock(LabelService.class);
    // Label 7 is in project 10, the project of both seeded workflows; label 8 is in project 11.
    when(this.labelService.getLabel(7L)).thenReturn(label(7L, "Holiday", 10L));
    when(this.labelService.getLabel(8L)).thenReturn(label(8L, "Other project", 11L));
    this.workFlowDAO = spy(new WorkFlowDAO());
    // Real DAOs for drafts and requests, the spied workflow DAO, and mocks for everything else;
    // only the identity, label and project mocks carry stubs or checks.
    this.storage = new ProcessesStorageImpl(this.workFlowDAO,
                                            new WorkDraftDAO(),
                                            new RequestDAO(),
                                            mock(TaskService.class),
                                            this.projectService,
                                            mock(StatusService.class),
                                            this.identityManager,
                                            mock(SpaceService.class),
                                            mock(ListenerService.class),
                                            mock(ProcessesAttachmentService.class),
                                            mock(FileService.class),
                                            mock(UserACL.class),
                                            this.labelService,
                                            mock(CommentService.class));
  }

  @After
  public void dropSchema() throws SQLException {
    // Releases the thread's static mock, then the JPA resources, before shutting down the database
    // they point at.
    this.entityManagerHolder.close();
    this.entityManager.close();
    this.entityManagerFactory.close();
    try (Statement statement = this.connection.createStatement()) {
      // SHUTDOWN closes the in-memory database and discards its contents.
      statement.execute("SHUTDOWN");
    }
    this.connection.close();
  }

  @Test
  public void aDeletionRemovesTheProcessRowsAndKeepsTheOtherProcess() throws SQLException {
    // The test opens the transaction around deleteWorkflowRows, so the commit below decides
    // whether its deletions land.
    this.entityManager.getTransaction().begin();
    this.storage.deleteWorkflowRows(1L);
    this.entityManager.getTransaction().commit();

    // After the commit, workflow 1, its draft work and both its requests are gone.
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1"));
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE WORKFLOW_ID = 1"));
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_REQUEST WHERE WORK_FLOW_ID = 1"));
    // Request 200 of workflow 2 is untouched, so the deletion reaches only rows of workflow 1.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_REQUEST WHERE WORK_FLOW_ID = 2"));

    // Deleting rows must not call the project service at all.
    verifyNoInteractions(this.projectService);
  }

  @Test
  public void aFailingDeletionLeavesTheProcessAndItsRequestRecords() throws SQLException {
    // Rows deleteWorkflowRows removes before reaching the workflow delete stay in the open
    // transaction, so the rollback below has to restore them.
    doThrow(new PersistenceException("the delete fails")).when(this.workFlowDAO).delete(any(WorkFlowEntity.class));

    this.entityManager.getTransaction().begin();
    assertThrows(PersistenceException.class, () -> this.storage.deleteWorkflowRows(1L));
    // Rolling back brings back every seeded row of workflow 1: one workflow, one draft work, two
    // requests.
    this.entityManager.getTransaction().rollback();

    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1"));
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE WORKFLOW_ID = 1"));
    assertEquals(2, count("SELECT COUNT(*) FROM PROCESSES_REQUEST WHERE WORK_FLOW_ID = 1"));
  }

  @Test
  public void aDeletionRemovesTheProcessLabels() throws SQLException {
    try (Statement statement = this.connection.createStatement()) {
      // Label 7 is linked to workflow 1 for this test only; workflow 2 keeps its seeded label 9.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) VALUES (1, 7)");
    }
    this.connection.commit();

    this.entityManager.getTransaction().begin();
    this.storage.deleteWorkflowRows(1L);
    this.entityManager.getTransaction().commit();

    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 2"));
  }

  @Test
  public void aDeletionRemovesTheProcessRequesterForms() throws SQLException {
    try (Statement statement = this.connection.createStatement()) {
      // Form 63 is linked to both workflows, so the result shows the deletion matches on workflow
      // id, not on form id.
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_REQ_FORMS (WORK_FLOW_ID, FORM_ID) VALUES (1, 63)");
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_REQ_FORMS (WORK_FLOW_ID, FORM_ID) VALUES (2, 63)");
    }
    this.connection.commit();

    this.entityManager.getTransaction().begin();
    this.storage.deleteWorkflowRows(1L);
    this.entityManager.getTransaction().commit();

    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1"));
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 2"));
  }

  @Test
  public void aSaveWritesTheRequesterFormsItIsGivenInTheTransaction() throws SQLException {
    // Forms are given as 64 then 63, unsorted; the read further down returns them sorted.
    WorkFlow chosen = process("Leave", null);
    chosen.setRequesterFormIds(List.of(64L, 63L));

    this.entityManager.getTransaction().begin();
    this.storage.saveWorkFlow(chosen, 5L);
    // Nothing lands outside the transaction, so a failure elsewhere in it cannot
    // leave the workflow without its forms.
    this.entityManager.getTransaction().rollback();
    // Detaches everything the save loaded, so later calls read from the database rather than the
    // persistence context.
    this.entityManager.clear();

    // The rollback leaves no form rows for workflow 1.
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1"));

    this.entityManager.getTransaction().begin();
    // The same WorkFlow is saved again, this time committed.
    this.storage.saveWorkFlow(chosen, 5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();

    // Read lowest first whatever order they are given in.
    assertEquals(2, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1"));
    // Input [64, 63] reads back as [63, 64].
    assertEquals(List.of(63L, 64L), this.storage.getRequesterFormIds(1L));

    // Saving again adds nothing, and nothing supplied leaves the chosen forms
    // alone.
    this.entityManager.getTransaction().begin();
    // A process built without requester form ids leaves both stored rows in place.
    this.storage.saveWorkFlow(process("Leave requests", null), 5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();

    assertEquals(2, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1"));

    // And however many forms the process had before, it has what the save gave.
    WorkFlow replaced = process("Leave requests", null);
    // Replacing with 64 alone drops form 63, leaving exactly one row, for 64.
    replaced.setRequesterFormIds(List.of(64L));
    this.entityManager.getTransaction().begin();
    this.storage.saveWorkFlow(replaced, 5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1 AND FORM_ID = 64"));
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_REQ_FORMS WHERE WORK_FLOW_ID = 1"));

    // And nothing to choose from is an answer, not an error.
    assertEquals(List.of(), this.storage.getRequesterFormIds(99L));
  }

  @Test
  public void aSaveWritesTheLabelsItIsGivenInTheTransaction() throws SQLException {
    this.entityManager.getTransaction().begin();
    // Labels 7 and 8 with the seeded title 'Leave'; the rollback below discards every write from
    // this save.
    this.storage.saveWorkFlow(process("Leave", List.of(new WorkFlowLabel(7L, "Holiday"), new WorkFlowLabel(8L, "x"))), 5L);
    // Nothing lands outside the transaction, so a failure elsewhere in it cannot
    // leave the workflow renamed ahead of its labels.
    this.entityManager.getTransaction().rollback();
    this.entityManager.clear();

    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));
    // The title is still the seeded 'Leave'.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));

    this.entityManager.getTransaction().begin();
    // Title change and both labels committed together, giving two label rows.
    this.storage.saveWorkFlow(process("Leave request", List.of(new WorkFlowLabel(7L, "Holiday"), new WorkFlowLabel(8L, "x"))),
                              5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();

    assertEquals(2, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));

    // Saving again adds nothing, and giving fewer takes the rest away.
    this.entityManager.getTransaction().begin();
    // Null labels leave the two stored rows as they are.
    this.storage.saveWorkFlow(process("Leave requests", null), 5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();

    assertEquals(2, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));

    this.entityManager.getTransaction().begin();
    // Only label 8 is given, so label 7's row is removed and label 8's is kept.
    this.storage.saveWorkFlow(process("Leave requests", List.of(new WorkFlowLabel(8L, "x"))), 5L);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();

    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1 AND LABEL_ID = 8"));
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));
  }

  @Test
  public void aFailingSaveLeavesNeitherTheProcessChangeNorItsLabels() throws SQLException {
    // The stubbed update runs the real update and flushes, so its SQL reaches the database inside
    // the transaction, then throws; the rollback therefore has to undo statements already sent,
    // not only pending changes.
    doAnswer(invocation -> {
      invocation.callRealMethod();
      this.entityManager.flush();
      throw new PersistenceException("the save fails after its writes");
    }).when(this.workFlowDAO).update(any(WorkFlowEntity.class));

    this.entityManager.getTransaction().begin();
    assertThrows(PersistenceException.class,
                 () -> this.storage.saveWorkFlow(process("Leave request", List.of(new WorkFlowLabel(7L, "Holiday"))), 5L));
    // Rolling back undoes the flushed title change and any label rows written in the same
    // transaction.
    this.entityManager.getTransaction().rollback();
    this.entityManager.clear();

    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));
    // The title is back to the seeded 'Leave'.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));
  }

  @Test
  public void aSaveRefusesALabelWithNoId() throws SQLException {
    this.entityManager.getTransaction().begin();
    // getLabel(0L) has no stub, so the label mock answers null; the save must refuse with
    // IllegalArgumentException.
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
        () -> this.storage.saveWorkFlow(process("Leave request", List.of(new WorkFlowLabel(0L, "New one"))), 5L));
    this.entityManager.getTransaction().rollback();

    // A label with no id belongs to no project.
    assertEquals("processes.label.notInProject", refusal.getMessage());
    // After the refusal and rollback, workflow 1 has no label rows.
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS WHERE WORK_FLOW_ID = 1"));
  }

  @Test
  public void aReadGivesTheLabelsOfTheProcessProjectOnly() throws SQLException {
    // A label can be deleted, or moved to another project, after a process
    // attached it; a read only gives the labels of the process project.
    try (Statement statement = this.connection.createStatement()) {
      // Creator and modifier 5 match the one identity the identity mock answers for.
      statement.executeUpdate("UPDATE PROCESSES_WORK_FLOW SET CREATOR_ID = 5, MODIFIER_ID = 5 WHERE WORK_FLOW_ID = 1");
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) VALUES (1, 9)"); // Deleted
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) VALUES (1, 8)"); // Project 11
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) VALUES (1, 7)"); // Project 10
    }
    this.connection.commit();

    // Of label 9 (null from the mock), 8 (project 11) and 7 (project 10), only 7 comes back for
    // this workflow in project 10.
    assertEquals(List.of(new WorkFlowLabel(7L, "Holiday")), this.storage.getWorkFlowById(1L, null).getLabels());
  }

  /**
   * Builds workflow 1 in project 10 with creator 5, so each save targets the seeded row; labels
   * may be null, and requester forms are never set here.
   */
  private static WorkFlow process(String title, List<WorkFlowLabel> labels) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(1L);
    workFlow.setTitle(title);
    workFlow.setDescription("d");
    workFlow.setSummary("s");
    workFlow.setEnabled(true);
    workFlow.setProjectId(10L);
    workFlow.setCreatorId(5L);
    workFlow.setCreatedDate(new Date());
    // An empty list of request creators, not null.
    workFlow.setRequestsCreators(new ArrayList<>());
    workFlow.setLabels(labels);
    return workFlow;
  }

  /**
   * Builds a label DTO whose project carries only an id, the one project value these tests set.
   */
  private static LabelDto label(long id, String name, long projectId) {
    ProjectDto project = new ProjectDto();
    project.setId(projectId);
    LabelDto label = new LabelDto();
    label.setId(id);
    label.setName(name);
    label.setProject(project);
    return label;
  }

  private int count(String query) throws SQLException {
    // Commits on the JDBC connection first, so the count runs in a new transaction and sees what
    // the JPA side has committed since.
    this.connection.commit();
    try (Statement statement = this.connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
      // A COUNT(*) query always yields exactly one row, so the result of next() is not checked.
      rows.next();
      return rows.getInt(1);
    }
  }

}
