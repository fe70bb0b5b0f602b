// Stand-in for the analytics add-on's statistic: an operation of a module, by a user, with parameters.
package io.meeds.analytics.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class StatisticData {

  private String              module;

  private String              subModule;

  private String              operation;

  private long                userId;

  private Map<String, Object> parameters = new LinkedHashMap<>();

  public void addParameter(String name, Object value) {
    parameters.put(name, value);
  }
}
