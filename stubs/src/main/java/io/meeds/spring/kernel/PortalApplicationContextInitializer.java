// Stand-in for the platform's bridge that starts an add-on's Spring application inside the portal, with the
// kernel's components available as beans.
package io.meeds.spring.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.welvelix.container.ExoContainer;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class PortalApplicationContextInitializer {

  /** The package searched for the add-ons' applications, as the servlet container finds its initializers. */
  private static final String   ADDON_PACKAGE  = "org.welvelix";

  /** Profiles the add-ons' applications start with. */
  private static final String[] PROFILES       = { "mcp-server" };

  private static final Log      LOG            = ExoLogger.getLogger(PortalApplicationContextInitializer.class);

  /** Starts every add-on application found on the classpath. */
  public static List<ConfigurableApplicationContext> startAll(ExoContainer container) throws ReflectiveOperationException {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(PortalApplicationContextInitializer.class));
    List<ConfigurableApplicationContext> contexts = new ArrayList<>();
    for (BeanDefinition candidate : scanner.findCandidateComponents(ADDON_PACKAGE)) {
      Class<?> application = Class.forName(candidate.getBeanClassName());
      contexts.add(((PortalApplicationContextInitializer) application.getDeclaredConstructor().newInstance()).start(container));
    }
    return contexts;
  }

  /** Starts this application with the container's components registered as singletons. */
  public ConfigurableApplicationContext start(ExoContainer container) {
    ConfigurableApplicationContext context =
                                           new SpringApplicationBuilder(getClass()).main(getClass()).web(WebApplicationType.NONE).bannerMode(Banner.Mode.LOG)
                                                                                   .profiles(PROFILES)
                                                                                   .initializers(c -> registerComponents(c,
                                                                                                                         container))
                                                                                   .run();
    LOG.info("Spring application {} started with {} beans", getClass().getSimpleName(), context.getBeanDefinitionCount());
    return context;
  }

  private static void registerComponents(ConfigurableApplicationContext context, ExoContainer container) {
    int index = 0;
    for (Map.Entry<Object, Object> component : container.getComponents().entrySet()) {
      String name = component.getKey() instanceof Class<?> type ? type.getName() : String.valueOf(component.getKey());
      context.getBeanFactory().registerSingleton(name + "#" + index++, component.getValue());
    }
  }
}
