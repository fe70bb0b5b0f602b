// Stand-in for the jBPM-2-style process instance: its variables, its token and the token that invoked it.
package org.jbpm.model.execution;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.model.definition.Definition;

public class ProcessInstance {

  private final Long                id;

  private final Definition          definition;

  private final Map<String, Object> variables = new LinkedHashMap<>();

  private final Token               rootToken;

  private Token                     superProcessToken;

  public ProcessInstance(Long id, Definition definition, Map<String, Object> variables) {
    this.id = id;
    this.definition = definition;
    this.variables.putAll(variables);
    this.rootToken = new Token(this, definition.getStartState());
  }

  public boolean hasEnded() {
    return definition.isEndState(rootToken.getState());
  }

  public Long getId() {
    return id;
  }

  public Definition getDefinition() {
    return definition;
  }

  public Map<String, Object> getVariables() {
    return variables;
  }

  public Token getRootToken() {
    return rootToken;
  }

  public Token getSuperProcessToken() {
    return superProcessToken;
  }

  public void setSuperProcessToken(Token superProcessToken) {
    this.superProcessToken = superProcessToken;
  }
}
