/*
 * Declares the Spring Boot entry class for the processes module, built on the portal's application
 * context initializer. Component scanning covers the module package plus two portal packages.
 * Spring Boot's own datasource, transaction, Hibernate, JPA repository and Liquibase
 * auto-configuration is switched off. Two classpath property files are loaded.
 */
package org.welvelix.processes;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.data.jpa.autoconfigure.DataJpaRepositoriesAutoConfiguration;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

/**
 * Because these auto-configurations are excluded, Spring Boot itself creates no datasource,
 * transaction manager, JPA setup or repositories, and runs no Liquibase migrations.
 */
@SpringBootApplication(
                       scanBasePackages = { ProcessesApplication.MODULE_NAME, "io.meeds.spring.kernel", "io.meeds.spring.web" },
                       exclude = {
                                   LiquibaseAutoConfiguration.class,
                                   DataSourceAutoConfiguration.class,
                                   DataSourceTransactionManagerAutoConfiguration.class,
                                   HibernateJpaAutoConfiguration.class,
                                   DataJpaRepositoriesAutoConfiguration.class
                       }
)
@PropertySources({
                   // For a key found in both files, the later-declared
                   // application-common.properties wins. Since ignoreResourceNotFound defaults to
                   // false, a missing file fails startup.
                   @PropertySource("classpath:application.properties"),
                   @PropertySource("classpath:application-common.properties")
})
public class ProcessesApplication extends PortalApplicationContextInitializer {

  // This is the first scan base package, so beans in it and its subpackages are picked up.
  public static final String MODULE_NAME = "org.welvelix.processes.mcp";

}
