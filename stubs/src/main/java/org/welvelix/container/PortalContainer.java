// Stand-in for the platform's kernel: reads the configuration.xml files, creates their components by
// constructor injection, hands on the external component plugins, then starts the Spring part.
package org.welvelix.container;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

public class PortalContainer extends ExoContainer {

  /** The platform services' own list, read before the add-ons' files. */
  public static final String  PLATFORM_CONFIGURATION = "conf/platform/configuration.xml";

  public static final String  CONFIGURATION          = "conf/portal/configuration.xml";

  private static final Log    LOG                    = ExoLogger.getLogger(PortalContainer.class);

  private static PortalContainer instance;

  /** Declared components not created yet: key to declaration. */
  private final Map<Object, Element> declared = new LinkedHashMap<>();

  /** The components created from the declarations, in their creation order. */
  private final List<Object>         created  = new ArrayList<>();

  public static synchronized PortalContainer getInstance() {
    if (instance == null) {
      instance = new PortalContainer();
      ExoContainerContext.setCurrentContainer(instance);
    }
    return instance;
  }

  /**
   * Starts the kernel and the Spring part, then keeps running while standard input is open; each line read is
   * handed to the beans that answer lines, if any.
   */
  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s [%3$s] %5$s%6$s%n");
    PortalContainer container = getInstance();
    container.start();
    List<ConfigurableApplicationContext> springContexts = PortalApplicationContextInitializer.startAll(container);
    // The Spring contexts hold the kernel's components as beans too.
    List<LineHandler> handlers = new ArrayList<>();
    for (ConfigurableApplicationContext context : springContexts) {
      handlers.addAll(context.getBeansOfType(LineHandler.class).values());
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      // Each line is a request of its own, as a portal request is: it reads what earlier ones and other threads wrote.
      RequestLifeCycle.begin(container);
      try {
        for (LineHandler handler : handlers) {
          String answer = handler.handle(line);
          if (answer != null) {
            System.out.println(answer);
            System.out.flush();
          }
        }
      } finally {
        RequestLifeCycle.end();
      }
    }
    for (ConfigurableApplicationContext context : springContexts) {
      context.close();
    }
    container.stop();
  }

  /** A component that answers the lines read on standard input. */
  public interface LineHandler {
    String handle(String line);
  }

  /** A component started once every plugin has been handed to its target. */
  public interface Startable {
    void start();
  }

  /**
   * Reads every configuration file, creates the components, calls their @PostConstruct methods, hands the plugins,
   * then starts the Startable components.
   */
  public synchronized void start() throws Exception {
    List<Document> documents = new ArrayList<>();
    for (String name : List.of(PLATFORM_CONFIGURATION, CONFIGURATION)) {
      for (URL url : Collections.list(getClass().getClassLoader().getResources(name))) {
        try (InputStream input = url.openStream()) {
          documents.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input));
        }
      }
    }
    for (Document document : documents) {
      for (Element component : children(document.getDocumentElement(), "component")) {
        String type = text(component, "type");
        String key = text(component, "key");
        declared.put(key == null ? Class.forName(type) : key, component);
      }
    }
    for (Object key : new ArrayList<>(declared.keySet())) {
      create(key);
    }
    for (Object component : created) {
      injectSetters(component);
    }
    for (Object component : created) {
      invokeAnnotated(component, PostConstruct.class);
    }
    for (Document document : documents) {
      for (Element plugins : children(document.getDocumentElement(), "external-component-plugins")) {
        String target = text(plugins, "target-component");
        Object targetComponent = findComponent(Class.forName(target));
        for (Element plugin : children(plugins, "component-plugin")) {
          Object pluginInstance = instantiate(Class.forName(text(plugin, "type")), plugin);
          try {
            pluginInstance.getClass().getMethod("setName", String.class).invoke(pluginInstance, text(plugin, "name"));
          } catch (NoSuchMethodException e) {
            // a plugin without a name
          }
          Method setMethod = Arrays.stream(targetComponent.getClass().getMethods())
                                   .filter(m -> m.getName().equals(text(plugin, "set-method"))
                                       && m.getParameterCount() == 1
                                       && m.getParameterTypes()[0].isInstance(pluginInstance))
                                   .findFirst()
                                   .orElseThrow(() -> new IllegalStateException("No set-method " + text(plugin, "set-method")
                                       + " on " + target));
          setMethod.invoke(targetComponent, pluginInstance);
          LOG.debug("Plugin {} handed to {}", text(plugin, "name"), target);
        }
      }
    }
    for (Startable component : getComponentInstancesOfType(Startable.class)) {
      component.start();
    }
    LOG.info("Kernel started with {} components", getComponents().size());
  }

  /** Calls the @PreDestroy methods, last created first. */
  public synchronized void stop() {
    List<Object> components = new ArrayList<>(created);
    Collections.reverse(components);
    for (Object component : components) {
      try {
        invokeAnnotated(component, PreDestroy.class);
      } catch (Exception e) {
        LOG.warn("Component {} didn't stop cleanly", component.getClass().getName(), e);
      }
    }
    LOG.info("Kernel stopped");
  }

  private Object create(Object key) throws Exception {
    Object existing = getComponentInstance(key);
    if (existing != null) {
      return existing;
    }
    Element declaration = declared.remove(key);
    Object component = instantiate(Class.forName(text(declaration, "type")), declaration);
    registerComponentInstance(key, component);
    created.add(component);
    return component;
  }

  /** Finds a created component of that type, creating a declared one on first need. */
  private Object findComponent(Class<?> type) throws Exception {
    Object component = getComponentInstanceOfType(type);
    if (component != null) {
      return component;
    }
    for (Map.Entry<Object, Element> entry : new ArrayList<>(declared.entrySet())) {
      if (type.isAssignableFrom(Class.forName(text(entry.getValue(), "type")))) {
        return create(entry.getKey());
      }
    }
    throw new IllegalStateException("No component of type " + type.getName());
  }

  /** Hands a component the components its public setters take, for each setter whose type has one. */
  private void injectSetters(Object component) throws Exception {
    for (Method method : component.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (method.getName().startsWith("set") && types.length == 1 && !types[0].isPrimitive()
          && types[0] != String.class && types[0] != Object.class) {
        Object dependency = getComponentInstanceOfType(types[0]);
        if (dependency != null) {
          method.invoke(component, dependency);
        }
      }
    }
  }

  private Object instantiate(Class<?> type, Element declaration) throws Exception {
    Constructor<?> constructor = Arrays.stream(type.getConstructors())
                                       .max(Comparator.comparingInt(Constructor::getParameterCount))
                                       .orElseThrow(() -> new IllegalStateException("No public constructor in " + type));
    Class<?>[] parameterTypes = constructor.getParameterTypes();
    Object[] arguments = new Object[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      arguments[i] = parameterTypes[i] == InitParams.class ? initParams(declaration) : findComponent(parameterTypes[i]);
    }
    return constructor.newInstance(arguments);
  }

  private static InitParams initParams(Element declaration) {
    InitParams params = new InitParams();
    for (Element initParams : children(declaration, "init-params")) {
      for (Element valueParam : children(initParams, "value-param")) {
        ValueParam param = new ValueParam();
        param.setName(text(valueParam, "name"));
        param.setValue(text(valueParam, "value"));
        params.addParameter(param);
      }
    }
    return params;
  }

  private static void invokeAnnotated(Object component, Class<? extends java.lang.annotation.Annotation> annotation)
                                                                                                                  throws Exception {
    for (Method method : component.getClass().getMethods()) {
      if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
        method.invoke(component);
      }
    }
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> found = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && element.getTagName().equals(name)) {
        found.add(element);
      }
    }
    return found;
  }

  private static String text(Element parent, String name) {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : found.get(0).getTextContent().trim();
  }
}
