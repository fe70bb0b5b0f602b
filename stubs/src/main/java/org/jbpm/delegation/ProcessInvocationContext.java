// Stand-in for the jBPM-2-style context of a process invocation: the engine and the definition to start.
package org.jbpm.delegation;

import org.jbpm.ExecutionService;
import org.jbpm.model.definition.Definition;

public interface ProcessInvocationContext extends ExecutionContext {

  ExecutionService getExecutionService();

  Definition getDefinition();
}
