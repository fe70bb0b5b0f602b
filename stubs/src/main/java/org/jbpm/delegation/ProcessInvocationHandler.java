// Stand-in for the jBPM-2-style process invocation delegation: starts a sub-process and names the way out.
package org.jbpm.delegation;

import org.jbpm.ExecutionException;
import org.jbpm.model.execution.ProcessInstance;

public interface ProcessInvocationHandler {

  ProcessInstance startSubProcess(ProcessInvocationContext context) throws ExecutionException;

  /** The transition the super process leaves the invocation by. */
  String handleSubProcessEnd(ExecutionContext superContext, ExecutionContext subContext);
}
