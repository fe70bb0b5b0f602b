// Stand-in for the jBPM-2-style log of a process start.
package org.jbpm.model.log;

import org.jbpm.model.execution.ProcessInstance;

public class InvocationLog {

  private final ProcessInstance processInstance;

  public InvocationLog(ProcessInstance processInstance) {
    this.processInstance = processInstance;
  }

  public ProcessInstance getProcessInstance() {
    return processInstance;
  }
}
