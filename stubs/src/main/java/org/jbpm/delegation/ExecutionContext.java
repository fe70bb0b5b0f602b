// Stand-in for the jBPM-2-style context of a token: the variables of its process instance.
package org.jbpm.delegation;

import org.jbpm.model.definition.DefaultType;
import org.jbpm.model.execution.Token;

public interface ExecutionContext {

  Object getVariable(String name);

  void setVariable(String name, Object value);

  void createVariable(String name, Token token, DefaultType type);

  Token getToken();
}
