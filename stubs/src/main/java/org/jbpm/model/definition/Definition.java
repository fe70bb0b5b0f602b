// Stand-in for the jBPM-2-style process definition: its start state and the transitions between states.
package org.jbpm.model.definition;

import java.util.LinkedHashMap;
import java.util.Map;

public class Definition {

  private final Long                             id;

  private final String                           name;

  private final String                           startState;

  /** From state to transition name to destination state. */
  private final Map<String, Map<String, String>> transitions = new LinkedHashMap<>();

  public Definition(Long id, String name, String startState) {
    this.id = id;
    this.name = name;
    this.startState = startState;
  }

  public Definition addTransition(String from, String name, String to) {
    transitions.computeIfAbsent(from, state -> new LinkedHashMap<>()).put(name, to);
    return this;
  }

  /** The destination of that transition, or null. */
  public String getDestination(String from, String transition) {
    return transitions.getOrDefault(from, Map.of()).get(transition);
  }

  /** A state no transition leaves. */
  public boolean isEndState(String state) {
    return !transitions.containsKey(state);
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getStartState() {
    return startState;
  }
}
