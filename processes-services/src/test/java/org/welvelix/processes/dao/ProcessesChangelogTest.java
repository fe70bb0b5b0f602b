/*
 * Checks the Liquibase changelog of the processes module against a fresh HSQLDB in-memory database
 * per test, either fully migrated or stopped after the first CHANGESETS_BEFORE changesets to stand
 * for the former schema. Tests insert rows through plain SQL helpers on the shared connection and
 * read constraints, columns and indexes back through JDBC metadata. Rollback tests turn the first
 * added changeset id into a count of changesets by querying Liquibase's DATABASECHANGELOG table.
 * One test drives RequestDAO through a Hibernate entity manager, handed to it by a static mock of
 * EntityManagerHolder.
 */
package org.welvelix.processes.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Table;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class ProcessesChangelogTest {

  /**
   * Classpath location of the master changelog; liquibase() resolves it through a
   * ClassLoaderResourceAccessor.
   */
  private static final String CHANGELOG         = "db/changelog/processes-rdbms.db.changelog-master.xml";

  /**
   * Id of the first changeset the rollback tests undo; changesetsSince counts it and every
   * changeset executed after it.
   */
  private static final String FIRST_CHANGESET   = "1.0.0-exo-91987-01";

  /**
   * Number of changesets applied with update(int, ...) to build the schema as it was before the
   * added changesets.
   */
  private static final int    CHANGESETS_BEFORE = 9;

  private static final String WORK_FLOW_TABLE   = "PROCESSES_WORK_FLOW";

  private static final String REQUEST_TABLE     = "PROCESSES_REQUEST";

  private static final String LABELS_TABLE      = "PROCESSES_WORK_FLOW_LABELS";

  private static final String REQUESTER_FORMS_TABLE      = "PROCESSES_WORK_FLOW_REQ_FORMS";

  /**
   * Kept so the Hibernate test can open its own connections to the same in-memory database.
   */
  private String              url;

  /**
   * Shared by every helper, so rows inserted and not yet committed stay visible to the next query
   * on it.
   */
  private Connection          connection;

  @Before
  public void openDatabase() throws SQLException {
    // The nanoTime suffix gives each test its own in-memory database, so no schema or row leaks
    // between tests.
    url = "jdbc:hsqldb:mem:processes-changelog-" + System.nanoTime();
    connection = DriverManager.getConnection(url, "SA", "");
  }

  @After
  public void dropDatabase() throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // SHUTDOWN discards the in-memory database before the connection is closed.
      statement.execute("SHUTDOWN");
    }
    connection.close();
  }

  @Test
  public void twoProcessesMayShareATaskProject() throws Exception {
    update(connection);

    insertWorkFlow(1L, 10L);
    insertWorkFlow(2L, 10L);
    // The commit makes both rows durable on the same project, which the fully migrated schema must
    // accept.
    connection.commit();

    assertEquals(2L, count("SELECT COUNT(*) FROM " + WORK_FLOW_TABLE + " WHERE PROJECT_ID = 10"));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void theFormerSchemaRefusesASharedTaskProject() throws Exception {
    liquibase(connection).update(CHANGESETS_BEFORE, new Contexts(), new LabelExpression());

    insertWorkFlow(1L, 10L);
    // Under the former schema the project id is unique, so the second insert on project 10 must
    // fail.
    assertThrows(SQLException.class, () -> insertWorkFlow(2L, 10L));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void anExistingProcessGetsAnIdleMoveState() throws Exception {
    // a process stored with the former schema, before the remaining changesets run
    liquibase(connection).update(CHANGESETS_BEFORE, new Contexts(), new LabelExpression());
    // Inserted before the upgrade so the later changesets have an existing row to fill with
    // defaults.
    insertWorkFlow(1L, 10L);
    connection.commit();
    assertEquals("the process must exist before the upgrade",
                 1L,
                 count("SELECT COUNT(*) FROM " + WORK_FLOW_TABLE));

    // Applies only the changesets not yet recorded in DATABASECHANGELOG.
    update(connection);

    // the existing process has no space and an idle move state
    try (Statement statement = connection.createStatement(); ResultSet row = statement
                                                                                      .executeQuery("SELECT SPACE_ID, PROJECT_MOVE_PENDING, MOVE_SEQ, MOVE_ATTEMPTS, MOVE_NEXT_ATTEMPT,"
                                                                                          + " MOVE_OWNER FROM "
                                                                                          + WORK_FLOW_TABLE
                                                                                          + " WHERE WORK_FLOW_ID = 1")) {
      assertTrue(row.next());
      // getLong returns 0 for SQL NULL, so wasNull on the next line is what proves the column is
      // empty.
      row.getLong("SPACE_ID");
      assertTrue("no space until the upgrade plugin sets it", row.wasNull());
      assertFalse(row.getBoolean("PROJECT_MOVE_PENDING"));
      assertEquals(0L, row.getLong("MOVE_SEQ"));
      // MOVE_ATTEMPTS is read as an int and widened to long for the comparison.
      assertEquals(0L, row.getInt("MOVE_ATTEMPTS"));
      // Same NULL check as SPACE_ID, since a 0 read here would not tell NULL from zero.
      row.getLong("MOVE_NEXT_ATTEMPT");
      assertTrue(row.wasNull());
      assertEquals(null, row.getString("MOVE_OWNER"));
    }
  }

  @Test
  public void aRequestRecordNeedsAnExistingProcessAndOneRowPerTask() throws Exception {
    update(connection);
    insertWorkFlow(1L, 10L);

    insertRequest(100L, 1L, 5L);

    // Process 2 was never inserted, so the reference to the process table rejects this row.
    assertThrows("a request of a missing process",
                 SQLException.class,
                 () -> insertRequest(101L, 2L, 5L));

    // Task 100 is already stored, so a second record for it fails even with a different creator.
    assertThrows("a second record for the same task",
                 SQLException.class,
                 () -> insertRequest(100L, 1L, 6L));
  }

  @Test
  public void everyColumnTheEntitiesMapExists() throws Exception {
    update(connection);

    // Runs after the full update so every column the entities map is checked against the final
    // schema.
    assertEntityColumnsExist(RequestEntity.class);
    assertEntityColumnsExist(WorkFlowEntity.class);
  }

  @Test
  public void theRequestRecordsAreIndexedByProcessThenTask() throws Exception {
    update(connection);

    // The expected order shows the process id leads the composite index and the task id follows.
    assertEquals(List.of("WORK_FLOW_ID", "TASK_ID"),
                 indexColumns(REQUEST_TABLE, "IDX_PROCESSES_REQUEST_01"));

    assertEquals(List.of("CREATOR_ID"), indexColumns(REQUEST_TABLE, "IDX_PROCESSES_REQUEST_02"));
  }

  private List<String> indexColumns(String table, String index) throws SQLException {
    // Keyed by ORDINAL_POSITION so the values come back in index column order, whatever order the
    // metadata rows arrive in.
    SortedMap<Short, String> columns = new TreeMap<>();
    // unique=false asks for all indexes, not just unique ones; an unknown index name leaves the
    // map and the result empty.
    try (ResultSet rows = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
      while (rows.next()) {
        if (index.equals(rows.getString("INDEX_NAME"))) {
          columns.put(rows.getShort("ORDINAL_POSITION"), rows.getString("COLUMN_NAME"));
        }
      }
    }
    return new ArrayList<>(columns.values());
  }

  @Test
  public void aRequestRecordRoundTripsThroughItsDao() throws Exception {
    update(connection);
    // Two processes on project 10, with task 200 on process 2, to show that deleting by process 1
    // leaves other processes' records.
    insertWorkFlow(1L, 10L);
    insertWorkFlow(2L, 10L);
    insertRequest(200L, 2L, 6L);
    connection.commit();

    // the DAO runs on a Hibernate entity manager over the migrated schema
    EntityManagerFactory entityManagerFactory =
                                              new HibernatePersistenceConfiguration("processes-changelog-test").managedClass(RequestEntity.class)
                                                                                                               .property("jakarta.persistence.jdbc.url",
                                                                                                                         url)
                                                                                                               .property("jakarta.persistence.jdbc.user",
                                                                                                                         "SA")
                                                                                                               .property("jakarta.persistence.jdbc.password",
                                                                                                                         "")
                                                                                                               .property("hibernate.hbm2ddl.auto",
                                                                                                                         "none")
                                                                                                               .createEntityManagerFactory();
    EntityManager entityManager = entityManagerFactory.createEntityManager();
    // Inside this scope any call to EntityManagerHolder.get returns this entity manager; the mock
    // is released when the try block exits.
    try (MockedStatic<EntityManagerHolder> holder = Mockito.mockStatic(EntityManagerHolder.class)) {
      holder.when(EntityManagerHolder::get).thenReturn(entityManager);

      RequestDAO requestDAO = new RequestDAO();

      entityManager.getTransaction().begin();
      requestDAO.create(new RequestEntity(100L, 1L, 5L));
      entityManager.getTransaction().commit();
      // Clearing the persistence context makes the following find read the row from the database
      // instead of returning the cached instance.
      entityManager.clear();

      assertEquals(new RequestEntity(100L, 1L, 5L), requestDAO.find(100L));

      entityManager.getTransaction().begin();
      requestDAO.create(new RequestEntity(101L, 1L, 5L));
      entityManager.getTransaction().commit();

      entityManager.getTransaction().begin();
      // Tasks 100 and 101 both belong to process 1, so the delete must report two rows; task 200
      // on process 2 is untouched.
      assertEquals(2L, requestDAO.deleteByWorkFlowId(1L));
      entityManager.getTransaction().commit();
    } finally {
      entityManager.close();
      entityManagerFactory.close();
    }

    // Read through the test's own connection, so these counts see only what the entity manager
    // committed.
    assertEquals(0L, count("SELECT COUNT(*) FROM " + REQUEST_TABLE + " WHERE WORK_FLOW_ID = 1"));
    assertEquals(1L, count("SELECT COUNT(*) FROM " + REQUEST_TABLE + " WHERE WORK_FLOW_ID = 2"));
  }

  @Test
  public void theAddedChangesetsRollBackAndReapply() throws Exception {
    update(connection);

    // roll back every changeset from the first added one on
    liquibase(connection).rollback(changesetsSince(FIRST_CHANGESET),
                                   new Contexts(),
                                   new LabelExpression());

    // With the added changesets undone, every table and column they introduced must be gone.
    assertFalse("the request table must be dropped", tableExists(REQUEST_TABLE));
    assertFalse("and the space column", columnExists(WORK_FLOW_TABLE, "SPACE_ID"));
    assertFalse("and the move columns", columnExists(WORK_FLOW_TABLE, "MOVE_SEQ"));
    assertFalse("and the label table", tableExists(LABELS_TABLE));
    assertFalse("and the requester form table", tableExists(REQUESTER_FORMS_TABLE));
    insertWorkFlow(1L, 10L);
    // The restored unique constraint on the project rejects a second process on project 10.
    assertThrows("the project is unique again", SQLException.class, () -> insertWorkFlow(2L, 10L));
    // Discards the row inserted since the last commit, leaving the rolled back schema empty before
    // it is updated again.
    connection.rollback();

    // the rolled back schema must update again
    update(connection);

    assertTrue(tableExists(REQUEST_TABLE));
    assertTrue(columnExists(WORK_FLOW_TABLE, "SPACE_ID"));
    assertTrue(tableExists(LABELS_TABLE));
    assertTrue(tableExists(REQUESTER_FORMS_TABLE));
  }

  @Test
  public void aProcessKeepsEachRequesterFormOnce() throws Exception {
    update(connection);
    insertWorkFlow(1L, 10L);
    try (Statement statement = connection.createStatement()) {
      // Form 63 stored once on process 1 and committed, so the failing inserts below can be rolled
      // back without losing it.
      statement.executeUpdate("INSERT INTO " + REQUESTER_FORMS_TABLE + " (WORK_FLOW_ID, FORM_ID)"
          + " VALUES (1, 63)");
    }
    connection.commit();

    assertThrows("a form twice", SQLException.class, () -> {
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate("INSERT INTO " + REQUESTER_FORMS_TABLE + " (WORK_FLOW_ID, FORM_ID)"
            + " VALUES (1, 63)");
      }
    });
    // Rolls back after each expected failure so the connection holds no pending work before the
    // next insert.
    connection.rollback();

    assertThrows("a form of no process", SQLException.class, () -> {
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate("INSERT INTO " + REQUESTER_FORMS_TABLE + " (WORK_FLOW_ID, FORM_ID)"
            + " VALUES (99, 63)");
      }
    });
    connection.rollback();

    // Only the first committed row survives, showing both rejected inserts left nothing behind.
    assertEquals(1L, count("SELECT COUNT(*) FROM " + REQUESTER_FORMS_TABLE));
  }

  @Test
  public void aProcessKeepsEachLabelOnce() throws Exception {
    update(connection);
    insertWorkFlow(1L, 10L);
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("INSERT INTO " + LABELS_TABLE + " (WORK_FLOW_ID, LABEL_ID) VALUES (1, 7)");
    }
    connection.commit();

    assertThrows("a label twice", SQLException.class, () -> {
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate("INSERT INTO " + LABELS_TABLE + " (WORK_FLOW_ID, LABEL_ID) VALUES (1, 7)");
      }
    });
    connection.rollback();

    assertThrows("a label of no process", SQLException.class, () -> {
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate("INSERT INTO " + LABELS_TABLE + " (WORK_FLOW_ID, LABEL_ID) VALUES (99, 7)");
      }
    });
    connection.rollback();

    // As with forms, one label row remains after a duplicate and an orphan insert were refused.
    assertEquals(1L, count("SELECT COUNT(*) FROM " + LABELS_TABLE));
  }

  @Test
  public void theUniquenessCannotComeBackOverASharedProject() throws Exception {
    update(connection);
    insertWorkFlow(1L, 10L);
    insertWorkFlow(2L, 10L);
    connection.commit();
    assertEquals("both processes must be committed before the rollback",
                 2L,
                 count("SELECT COUNT(*) FROM " + WORK_FLOW_TABLE + " WHERE PROJECT_ID = 10"));

    // the rollback restores the unique project constraint, which the two rows
    // sharing a project violate
    assertThrows(Exception.class,
                 () -> liquibase(connection).rollback(changesetsSince(FIRST_CHANGESET),
                                                      new Contexts(),
                                                      new LabelExpression()));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void theRequestStateColumnsAreNullableAndRollBackAlone() throws Exception {
    // The request row is inserted without CANCELED or ARCHIVED, so both columns must default to
    // NULL.
    update(connection);
    insertWorkFlow(1L, 10L);
    insertRequest(100L, 1L, 5L);
    connection.commit();
    assertEquals(1L,
                 count("SELECT COUNT(*) FROM " + REQUEST_TABLE + " WHERE CANCELED IS NULL"
                                                               + " AND ARCHIVED IS NULL"));

    // rolling back the last changeset drops only the state columns
    liquibase(connection).rollback(1, new Contexts(), new LabelExpression());

    assertFalse("the cancel column must be dropped", columnExists(REQUEST_TABLE, "CANCELED"));
    assertFalse("and the archive column", columnExists(REQUEST_TABLE, "ARCHIVED"));
    // The row survives the column drop, so the rollback of the last changeset does not touch the
    // data otherwise.
    assertEquals(1L, count("SELECT COUNT(*) FROM " + REQUEST_TABLE));

    // Reapplies only the single rolled back changeset.
    update(connection);
    assertTrue(columnExists(REQUEST_TABLE, "CANCELED"));
    assertTrue(columnExists(REQUEST_TABLE, "ARCHIVED"));
  }

  private void assertEntityColumnsExist(Class<?> entityClass) throws SQLException {
    String table = entityClass.getAnnotation(Table.class).name();
    int mapped = 0;
    for (Field field : entityClass.getDeclaredFields()) {
      Column column = field.getAnnotation(Column.class);
      if (column != null) {
        mapped++;
        CollectionTable collectionTable = field.getAnnotation(CollectionTable.class);
        // An element collection's column lives in its @CollectionTable, not in the entity's own
        // table.
        String columnTable = collectionTable == null ? table : collectionTable.name();
        assertTrue(columnTable + "." + column.name() + " must exist", columnExists(columnTable, column.name()));
      }
    }
    // Fails an entity with no @Column fields, so the loop cannot pass without checking anything.
    assertTrue(table + " must map columns", mapped > 0);
  }

  private void insertWorkFlow(long id, long projectId) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // Only the listed columns are given; every other column must accept its default or NULL for
      // this insert to succeed.
      statement.executeUpdate("INSERT INTO " + WORK_FLOW_TABLE
          + " (WORK_FLOW_ID, TITLE, DESCRIPTION, SUMMARY, PROJECT_ID) VALUES (" + id + ", 'Process "
          + id + "', 'description', 'summary', " + projectId + ")");
    }
  }

  private void insertRequest(long taskId, long workFlowId, long creatorId) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("INSERT INTO " + REQUEST_TABLE
          + " (TASK_ID, WORK_FLOW_ID, CREATOR_ID) VALUES (" + taskId + ", " + workFlowId + ", "
          + creatorId + ")");
    }
  }

  /**
   * Example: with ORDEREXECUTED values 1 to 14 and the given id recorded at 10, rows 10 through 14
   * match and the count is 5, which rollback(int) undoes from the most recent back.
   */
  private int changesetsSince(String firstId) throws SQLException {
    // If the id is not recorded, the subquery yields NULL, no row compares true and the count is
    // 0.
    return count("SELECT COUNT(*) FROM DATABASECHANGELOG WHERE ORDEREXECUTED >="
        + " (SELECT ORDEREXECUTED FROM DATABASECHANGELOG WHERE ID = '" + firstId + "')");
  }

  /**
   * Expects a single-row, single-column result such as a COUNT(*) and returns its first column.
   */
  private int count(String query) throws SQLException {
    try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
      rows.next();
      return rows.getInt(1);
    }
  }

  private boolean tableExists(String table) throws SQLException {
    // Table names are passed in upper case, matching how HSQLDB stores unquoted identifiers in its
    // metadata.
    try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
      return tables.next();
    }
  }

  private boolean columnExists(String table, String column) throws SQLException {
    try (ResultSet columns = connection.getMetaData().getColumns(null, null, table, column)) {
      return columns.next();
    }
  }

  private static void update(Connection connection) throws Exception {
    // Applies every changeset not yet recorded, with no context or label filter.
    liquibase(connection).update(new Contexts(), new LabelExpression());
  }

  private static Liquibase liquibase(Connection connection) throws Exception {
    // A new Liquibase is built on each call over the same connection, so each call sees the
    // changelog state the previous one left in the database.
    Database database =
                      DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
    return new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), database);
  }

}
