/*
 * Runs the processes service and storage against a fresh in-memory HSQLDB whose schema comes from
 * the Liquibase changelog, with one process row (id 1) and one draft row (id 50) seeded over a
 * plain JDBC connection. Hibernate's entity manager reaches the DAOs through a static mock of
 * EntityManagerHolder, while collaborators outside persistence are Mockito mocks. The
 * request-values plugin and the DAO spies are stubbed to flush and then throw partway through a
 * save. Each test either drives its own transaction on the shared entity manager or leaves that to
 * the service's save methods, then counts rows over the JDBC connection to see what survived.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.processes.storage.ProcessesStorageImpl;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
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
 * Checks against an in-memory HSQLDB that the process and draft saves write
 * their rows atomically: when a step fails after earlier writes were flushed,
 * the rollback leaves nothing of them visible from another connection.
 */
public class ProcessesServiceAtomicSavesTest {

  /**
   * Classpath location of the Liquibase master changelog, read through ClassLoaderResourceAccessor
   * to build the schema before any row is seeded.
   */
  private static final String CHANGELOG = "db/changelog/processes-rdbms.db.changelog-master.xml";

  /**
   * Matches CREATOR_ID and MODIFIER_ID 5 in the seeded rows and the id given to the mocked
   * identity john, so lookups by creator resolve.
   */
  private static final long USER_ID = 5L;

  /**
   * Values handed to the draft saves; the plugin is a mock matched with Mockito.any(), so only
   * their presence as an argument matters here.
   */
  private static final Map<Long, Map<String, List<Object>>> VALUES = Map.of(12L,
                                                                            Map.of("reason",
                                                                                   List.of("Holiday")));

  /**
   * Separate JDBC connection kept for the whole test: it seeds rows, counts them after each save
   * and runs SHUTDOWN at teardown.
   */
  private Connection connection;

  private EntityManagerFactory entityManagerFactory;

  private EntityManager entityManager;

  /**
   * Mockito static mocks apply only on the thread that opened them and must be closed before
   * another can be opened for the same class, hence the close in teardown.
   */
  private MockedStatic<EntityManagerHolder> entityManagerHolder;

  /**
   * Left unstubbed, so every static call on RequestLifeCycle does nothing while the mock is open.
   */
  private MockedStatic<RequestLifeCycle> requestLifeCycle;

  /**
   * Spy rather than mock so a test can run the real update or requestMove and only then make it
   * fail.
   */
  private WorkFlowDAO workFlowDAO;

  private WorkDraftDAO workDraftDAO;

  /**
   * Registered with the service in setup; each test stubs the one call it wants to fail, and one
   * test removes it.
   */
  private RequestValuesPlugin plugin;

  private ProcessesStorageImpl storage;

  private ProcessesServiceImpl processesService;

  @Before
  public void createSchema() throws Exception {
    // The nanoTime suffix gives each test its own database name, so schema and rows from one test
    // never reach another.
    String url = "jdbc:hsqldb:mem:processes-atomic-" + System.nanoTime();
    this.connection = DriverManager.getConnection(url, "SA", "");
    // Empty Contexts and LabelExpression apply the changelog without filtering its changesets.
    new Liquibase(CHANGELOG,
                  new ClassLoaderResourceAccessor(),
                  DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(this.connection)))
                                                                                                       .update(new Contexts(),
                                                                                                               new LabelExpression());
    // Seeds process 1 titled 'Leave' on project 10 and draft 50 tied to it; these are the rows the
    // tests later expect to find unchanged.
    try (Statement statement = this.connection.createStatement()) {
      statement.executeUpdate("INSERT INTO PROCESSES_WORK_FLOW (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, ENABLED, CREATOR_ID, MODIFIER_ID, CREATED_DATE, MODIFIED_DATE, PROJECT_ID) " +
          "VALUES (1, 'Leave', 'd', 's', TRUE, 5, 5, CURRENT_DATE, CURRENT_DATE, 10)");
      statement.executeUpdate("INSERT INTO PROCESSES_WORK (WORK_ID, TITLE, DESCRIPTION, CREATOR_ID, WORKFLOW_ID, IS_DRAFT, CREATED_DATE, MODIFIED_DATE) " +
          "VALUES (50, 'draft', 'draft', 5, 1, TRUE, CURRENT_DATE, CURRENT_DATE)");
    }
    // Commits the seed so Hibernate's own connections can read it.
    this.connection.commit();

    // Maps only the three entities the DAOs touch and points at the same database URL;
    // hbm2ddl.auto none keeps Hibernate from altering the Liquibase schema.
    this.entityManagerFactory = new HibernatePersistenceConfiguration("processes-atomic-test")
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
                                                                                                        "none")
                                                                                              .createEntityManagerFactory();
    // One entity manager serves both the DAOs and the test body, so the flush, clear, begin and
    // rollback calls in the tests act on the same persistence context the saves write to.
    this.entityManager = this.entityManagerFactory.createEntityManager();
    this.entityManagerHolder = Mockito.mockStatic(EntityManagerHolder.class);
    this.entityManagerHolder.when(EntityManagerHolder::get).thenReturn(this.entityManager);

    IdentityManager identityManager = Mockito.mock(IdentityManager.class);
    // Its id must be the string form of USER_ID, since the identity manager is stubbed to return
    // it for that id.
    Identity john = new Identity("organization", "john");
    john.setId(String.valueOf(USER_ID));
    john.setEnable(true);
    Mockito.when(identityManager.getIdentity(USER_ID)).thenReturn(john);
    UserACL userACL = Mockito.mock(UserACL.class);
    // The username "john" is the one passed to saveWorkFlowRowsAndRequestMove.
    Mockito.when(userACL.getUserIdentity("john")).thenReturn(new org.welvelix.services.security.Identity("john"));

    this.workFlowDAO = Mockito.spy(new WorkFlowDAO());
    this.workDraftDAO = Mockito.spy(new WorkDraftDAO());
    this.storage = new ProcessesStorageImpl(this.workFlowDAO,
                                            this.workDraftDAO,
                                            new RequestDAO(),
                                            Mockito.mock(TaskService.class),
                                            Mockito.mock(ProjectService.class),
                                            Mockito.mock(StatusService.class),
                                            identityManager,
                                            Mockito.mock(SpaceService.class),
                                            Mockito.mock(ListenerService.class),
                                            Mockito.mock(ProcessesAttachmentService.class),
                                            Mockito.mock(FileService.class),
                                            userACL,
                                            Mockito.mock(LabelService.class),
                                            Mockito.mock(CommentService.class));
    this.processesService = new ProcessesServiceImpl(this.storage, null, identityManager, userACL, null, null, null, null, null, null);

    this.plugin = Mockito.mock(RequestValuesPlugin.class);
    // Without this registration, a process naming a form is refused, as the plugin-removal test
    // checks.
    this.processesService.addRequestValuesPlugin(this.plugin);

    // The container hands out an EntityManagerService wrapping the same manager and factory, so
    // component lookups through the current container reach the same persistence context as
    // EntityManagerHolder.
    EntityManagerService entityManagerService = Mockito.mock(EntityManagerService.class);
    Mockito.when(entityManagerService.getEntityManager()).thenReturn(this.entityManager);
    Mockito.when(entityManagerService.getEntityManagerFactory()).thenReturn(this.entityManagerFactory);
    ExoContainer container = Mockito.mock(ExoContainer.class);
    Mockito.when(container.getComponentInstanceOfType(EntityManagerService.class)).thenReturn(entityManagerService);
    OrganizationService organizationService = Mockito.mock(OrganizationService.class);
    Mockito.when(organizationService.getGroupHandler()).thenReturn(Mockito.mock(GroupHandler.class));
    Mockito.when(container.getComponentInstanceOfType(OrganizationService.class)).thenReturn(organizationService);
    Mockito.when(container.getComponentInstanceOfType(SpaceService.class)).thenReturn(Mockito.mock(SpaceService.class));
    // Set as the current container for the test; teardown resets it to null.
    ExoContainerContext.setCurrentContainer(container);

    // Opened last so every setup call above runs without it.
    this.requestLifeCycle = Mockito.mockStatic(RequestLifeCycle.class);
  }

  @After
  public void dropSchema() throws SQLException {
    // Static mocks and the container context are released first, then the manager and factory;
    // SHUTDOWN drops the in-memory database before the connection closes.
    this.requestLifeCycle.close();
    ExoContainerContext.setCurrentContainer(null);
    this.entityManagerHolder.close();
    this.entityManager.close();
    this.entityManagerFactory.close();
    try (Statement statement = this.connection.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    this.connection.close();
  }

  @Test
  public void aNewDraftRefusedForItsValuesLeavesNoDraft() throws Exception {
    // Matches any process and draft id, since a new draft's id is not known in advance.
    Mockito.doAnswer(invocation -> {
      // Send the pending rows to the database before failing, so the rollback
      // has flushed writes to undo.
      this.entityManager.flush();
      throw new IllegalArgumentException("forms.value.nullNotAllowed");
    }).when(this.plugin).writeDraftValues(Mockito.anyLong(),
                                          Mockito.anyLong(),
                                          Mockito.any(),
                                          Mockito.any());

    // Id 0 makes this a new draft rather than an update of row 50.
    Work draft = draft(0L, "new draft");
    // writeWorkDraftRows runs inside a transaction the test opens and rolls back itself; the save
    // variant is checked separately below.
    this.entityManager.getTransaction().begin();
    assertThrows(IllegalArgumentException.class,
                 () -> this.processesService.writeWorkDraftRows(draft, USER_ID, VALUES, true));
    this.entityManager.getTransaction().rollback();
    // Drops entities still attached after the rollback so later reads don't come from the
    // persistence context.
    this.entityManager.clear();
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE TITLE = 'new draft'"));
    // Only the seeded draft 50 remains.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK"));
  }

  @Test
  public void aDraftUpdateWhoseRowFailsLeavesNeitherItsValuesNorItsRow() throws Exception {
    // The native insert joins the entity manager's open transaction, so it is undone only if that
    // transaction rolls back.
    Mockito.doAnswer(invocation -> {
      // Stands for the value write with a row that can be counted afterwards.
      this.entityManager.createNativeQuery("INSERT INTO PROCESSES_WORK_FLOW_LABELS (WORK_FLOW_ID, LABEL_ID) " +
          "VALUES (1, 77)").executeUpdate();
      return null;
    }).when(this.plugin).writeDraftValues(Mockito.eq(1L), Mockito.eq(50L), Mockito.any(), Mockito.any());
    // Runs the real update, flushes the renamed row, then fails, so both the label row and the new
    // title reached the database before the rollback.
    Mockito.doAnswer(invocation -> {
      invocation.callRealMethod();
      this.entityManager.flush();
      throw new PersistenceException("the row's write fails after the values");
    }).when(this.workDraftDAO).update(Mockito.any(WorkEntity.class));

    Work draft = draft(50L, "draft renamed");
    this.entityManager.getTransaction().begin();
    assertThrows(PersistenceException.class, () -> this.processesService.writeWorkDraftRows(draft, USER_ID, VALUES, true));
    this.entityManager.getTransaction().rollback();
    this.entityManager.clear();
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW_LABELS"));
    // Draft 50 keeps its seeded title 'draft', not 'draft renamed'.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE WORK_ID = 50 AND TITLE = 'draft'"));
  }

  @Test
  public void aProcessSaveRefusedForItsFormLeavesTheProcessUnchanged() throws Exception {
    // Form 38 on process 1 is the pair the helper below sends, so only that save reaches the
    // failing stub.
    Mockito.doAnswer(invocation -> {
      this.entityManager.flush();
      throw new IllegalArgumentException("forms.form.notApplicable");
    }).when(this.plugin).setProcessForm(Mockito.eq(1L), Mockito.eq(38L), Mockito.any());

    this.entityManager.getTransaction().begin();
    assertThrows(IllegalArgumentException.class,
                 () -> this.processesService.writeWorkFlowRows(process("Leave request", 38L), USER_ID));
    this.entityManager.getTransaction().rollback();
    this.entityManager.clear();
    // The model carried 'Leave request'; after the rollback the stored title is still 'Leave'.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));
  }

  @Test
  public void theAtomicDraftSaveBeginsTheTransactionItRollsBack() throws Exception {
    Mockito.doAnswer(invocation -> {
      this.entityManager.flush();
      throw new IllegalArgumentException("forms.value.nullNotAllowed");
    }).when(this.plugin).writeDraftValues(Mockito.anyLong(), Mockito.anyLong(), Mockito.any(), Mockito.any());

    Work draft = draft(0L, "new draft");
    // Nothing here begins or rolls back a transaction, so the zero count holds only if
    // saveWorkDraftRows rolled back the one it opened.
    assertThrows(IllegalArgumentException.class,
                 () -> this.processesService.saveWorkDraftRows(draft, USER_ID, VALUES, true));
    this.entityManager.clear();
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE TITLE = 'new draft'"));
  }

  @Test
  public void theAtomicProcessSaveBeginsTheTransactionItRollsBack() throws Exception {
    Mockito.doAnswer(invocation -> {
      this.entityManager.flush();
      throw new IllegalArgumentException("forms.form.notApplicable");
    }).when(this.plugin).setProcessForm(Mockito.eq(1L), Mockito.eq(38L), Mockito.any());

    assertThrows(IllegalArgumentException.class,
                 () -> this.processesService.saveWorkFlowRows(process("Leave request", 38L), USER_ID));
    this.entityManager.clear();
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));
  }

  @Test
  public void aProcessSaveWithThePluginGoneRefusesItsForm() throws Exception {
    // Without a plugin, a process that names a form is refused.
    this.processesService.removeRequestValuesPlugin(this.plugin);
    this.entityManager.getTransaction().begin();
    // With the plugin removed, the refusal comes from the service itself rather than from a stub.
    IllegalArgumentException refusal =
        assertThrows(IllegalArgumentException.class,
                     () -> this.processesService.writeWorkFlowRows(process("Leave request", 38L), USER_ID));
    this.entityManager.getTransaction().rollback();
    this.entityManager.clear();
    assertEquals("processes.workflow.formUnsupported", refusal.getMessage());
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));
  }

  @Test
  public void theAtomicProjectChangeSaveWritesTheRowAndTheMoveFlagTogether() throws Exception {
    // Runs the real requestMove, flushes its write, then fails, leaving both the renamed row and
    // the move flag flushed before the rollback.
    Mockito.doAnswer(invocation -> {
      invocation.callRealMethod();
      this.entityManager.flush();
      throw new PersistenceException("the flag's write fails after the row's");
    }).when(this.workFlowDAO).requestMove(Mockito.anyLong(), Mockito.any(), Mockito.anyLong());

    assertThrows(PersistenceException.class,
                 () -> this.processesService.saveWorkFlowRowsAndRequestMove(process("Leave request", null), USER_ID, "john"));
    this.entityManager.clear();
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE WORK_FLOW_ID = 1 AND TITLE = 'Leave'"));
    // No row is left with a pending move after the rollback.
    assertEquals(0, count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE PROJECT_MOVE_PENDING = TRUE"));
  }

  @Test
  public void aProcessSaveNeverWritesTheMoveColumns() throws Exception {
    // Loaded through the shared entity manager and then detached, so later database changes don't
    // reach it.
    WorkFlowEntity staleCopy = this.workFlowDAO.find(1L);
    // A copy read before the move columns are changed by another connection.
    this.entityManager.detach(staleCopy);
    try (Statement statement = this.connection.createStatement()) {
      // Committed on the JDBC connection, so the stored move columns now differ from the copy's.
      statement.executeUpdate("UPDATE PROCESSES_WORK_FLOW SET PROJECT_MOVE_PENDING = TRUE, MOVE_SEQ = 3, MOVE_OWNER = 'pass' " +
          "WHERE WORK_FLOW_ID = 1");
    }
    this.connection.commit();
    staleCopy.setTitle("Leave request");
    // Stale move values on the copy; the update must leave the stored ones.
    staleCopy.setProjectMovePending(false);
    staleCopy.setMoveSeq(0L);
    staleCopy.setMoveOwner(null);

    this.entityManager.getTransaction().begin();
    // The assertion expects the new title to be stored while the move columns keep 3, 'pass' and
    // TRUE despite the copy's values.
    this.workFlowDAO.update(staleCopy);
    this.entityManager.getTransaction().commit();

    this.entityManager.clear();
    assertEquals(1,
                 count("SELECT COUNT(*) FROM PROCESSES_WORK_FLOW WHERE TITLE = 'Leave request' AND " +
                     "PROJECT_MOVE_PENDING = TRUE AND MOVE_SEQ = 3 AND MOVE_OWNER = 'pass'"));
  }

  @Test
  public void theStorageSetsTheDraftState() throws Exception {
    Work draft = draft(50L, "draft renamed");
    // The model says this is not a draft, yet the stored row must keep IS_DRAFT TRUE.
    draft.setIsDraft(false);
    this.entityManager.getTransaction().begin();
    this.storage.saveWorkDraftRow(draft, USER_ID);
    this.entityManager.getTransaction().commit();
    this.entityManager.clear();
    // The stored row stays a draft whatever the model says.
    assertEquals(1, count("SELECT COUNT(*) FROM PROCESSES_WORK WHERE WORK_ID = 50 AND IS_DRAFT = TRUE AND TITLE = 'draft renamed'"));
  }

  /**
   * Builds a Work tied to process 1 as read back through the storage; id 0 makes a new draft, 50
   * updates the seeded one.
   */
  private Work draft(long id, String title) {
    WorkFlow storedProcess = this.storage.getWorkFlowById(1L, null);
    return new Work(id, title, "draft", USER_ID, new Date(), new Date(), null, true, storedProcess);
  }

  /**
   * Mirrors the seeded process's fields (id 1, project 10, creator 5), so only the title and form
   * id differ between saves; requestsCreators is set to an empty list.
   */
  private static WorkFlow process(String title, Long requestFormId) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(1L);
    workFlow.setTitle(title);
    workFlow.setDescription("d");
    workFlow.setSummary("s");
    workFlow.setEnabled(true);
    workFlow.setProjectId(10L);
    workFlow.setCreatorId(USER_ID);
    workFlow.setCreatedDate(new Date());
    workFlow.setRequestsCreators(new ArrayList<>());
    workFlow.setRequestFormId(requestFormId);
    return workFlow;
  }

  /**
   * Commits first to end any transaction the JDBC connection holds, so each count reads the
   * current database state; COUNT(*) always yields one row, so the first column of the first row
   * is the answer.
   */
  private int count(String query) throws SQLException {
    this.connection.commit();
    try (Statement statement = this.connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
      rows.next();
      return rows.getInt(1);
    }
  }
}
