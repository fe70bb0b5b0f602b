// Stand-in for the platform's JPA service: the database a setting names, its Liquibase changelogs, one factory.
package org.welvelix.commons.persistence.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.ui.LoggerUIService;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

public class EntityManagerService {

  /** The system property naming the database's JDBC URL. */
  public static final String        URL_SETTING = "processes.db.url";

  public static final String        DEFAULT_URL = "jdbc:hsqldb:file:data/processes;shutdown=true";

  private static final String       CHANGELOGS  = "db/changelog/";

  private static final Log          LOG         = ExoLogger.getLogger(EntityManagerService.class);

  private final ThreadLocal<EntityManager> current = new ThreadLocal<>();

  private EntityManagerFactory      entityManagerFactory;

  /** Runs every add-on's changelog, then opens the factory over every entity under org.welvelix. */
  @PostConstruct
  public void start() throws Exception {
    String url = System.getProperty(URL_SETTING, DEFAULT_URL);
    try (Connection connection = DriverManager.getConnection(url, "SA", "")) {
      for (Resource changelog : new PathMatchingResourcePatternResolver().getResources("classpath*:" + CHANGELOGS
          + "*.db.changelog-master.xml")) {
        LOG.info("Running the changelog {}", changelog.getFilename());
        Liquibase liquibase = new Liquibase(CHANGELOGS + changelog.getFilename(),
                                            new ClassLoaderResourceAccessor(),
                                            DatabaseFactory.getInstance()
                                                           .findCorrectDatabaseImplementation(new JdbcConnection(connection)));
        // Liquibase's messages go to the log: standard output carries the program's answers only.
        Scope.child(Map.of(Scope.Attr.ui.name(), new LoggerUIService(), "liquibase.command.showSummaryOutput", "LOG"),
                    () -> liquibase.update(new Contexts(), new LabelExpression()));
      }
    }
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
    HibernatePersistenceConfiguration configuration = new HibernatePersistenceConfiguration("welvelix");
    for (BeanDefinition entity : scanner.findCandidateComponents("org.welvelix")) {
      configuration.managedClass(Class.forName(entity.getBeanClassName()));
    }
    entityManagerFactory = configuration.jdbcUrl(url).jdbcCredentials("SA", "").createEntityManagerFactory();
    LOG.info("Database {} opened with the entities {}", url, configuration.managedClasses());
  }

  /** The current thread's entity manager, opened on first need. */
  public EntityManager getEntityManager() {
    EntityManager entityManager = current.get();
    if (entityManager == null || !entityManager.isOpen()) {
      entityManager = entityManagerFactory.createEntityManager();
      current.set(entityManager);
    }
    return entityManager;
  }

  /** Closes the current thread's entity manager at the end of its unit of work. */
  public void endRequest() {
    EntityManager entityManager = current.get();
    current.remove();
    if (entityManager != null && entityManager.isOpen()) {
      entityManager.close();
    }
  }

  /** Runs a unit of work in the entity manager's active transaction when there is one, else in its own committed one. */
  public static <T> T inTransaction(EntityManager entityManager, Function<EntityManager, T> work) {
    EntityTransaction transaction = entityManager.getTransaction();
    boolean own = !transaction.isActive();
    if (own) {
      transaction.begin();
    }
    try {
      T result = work.apply(entityManager);
      if (own) {
        transaction.commit();
      }
      return result;
    } catch (RuntimeException e) {
      if (own && transaction.isActive()) {
        transaction.rollback();
      }
      throw e;
    }
  }

  public EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  @PreDestroy
  public void stop() {
    if (entityManagerFactory != null) {
      entityManagerFactory.close();
    }
  }
}
