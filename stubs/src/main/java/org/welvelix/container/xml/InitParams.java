// Stand-in for the kernel's init-params of a component or plugin.
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam> valueParams = new LinkedHashMap<>();

  public void addParameter(ValueParam param) {
    valueParams.put(param.getName(), param);
  }

  /** The value-param of that name, or null. */
  public ValueParam getValueParam(String name) {
    return valueParams.get(name);
  }
}
