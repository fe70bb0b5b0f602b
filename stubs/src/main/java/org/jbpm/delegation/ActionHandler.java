// Stand-in for the jBPM-2-style action delegation: code the engine runs on a token.
package org.jbpm.delegation;

public interface ActionHandler {

  void execute(ExecutionContext context);
}
