// Stand-in for the kernel's container: the components it created, looked up by type or key.
package org.welvelix.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExoContainer {

  private final Map<Object, Object> components = new LinkedHashMap<>();

  public void registerComponentInstance(Object key, Object component) {
    components.put(key, component);
  }

  public Object getComponentInstance(Object key) {
    return components.get(key);
  }

  /** The component registered under that type, else the first one of that type. */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    Object component = components.get(type);
    if (component == null) {
      component = components.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }
    return type.cast(component);
  }

  public <T> List<T> getComponentInstancesOfType(Class<T> type) {
    List<T> found = new ArrayList<>();
    components.values().stream().filter(type::isInstance).map(type::cast).forEach(found::add);
    return found;
  }

  public Map<Object, Object> getComponents() {
    return components;
  }
}
