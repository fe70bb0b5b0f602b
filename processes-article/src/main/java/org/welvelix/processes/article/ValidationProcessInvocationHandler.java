package org.welvelix.processes.article;

import java.util.HashMap;
import java.util.Map;

import org.jbpm.ExecutionException;
import org.jbpm.ExecutionService;
import org.jbpm.delegation.ExecutionContext;
import org.jbpm.delegation.ProcessInvocationContext;
import org.jbpm.delegation.ProcessInvocationHandler;
import org.jbpm.model.definition.Definition;
import org.jbpm.model.execution.ProcessInstance;
import org.jbpm.model.log.InvocationLog;

/**
 * The ProcessInvocationHandler allows a designer to have programmatic
 * control over the invocation and the end of the sub process.
 *
 */
public class ValidationProcessInvocationHandler implements ProcessInvocationHandler {

  /**
   * This method is called by the invocation activity when a sub process has to be started.
   * The method gets a ProcessInvocationContext which exposes the invocation context.
   *
   * @throws ExecutionException in case of any exception thowable inside this method.
   */
  public ProcessInstance startSubProcess(ProcessInvocationContext context) throws ExecutionException {
    // Starts the sub process from the invocation's definition, passing only these five variables.
    ExecutionService executionService = context.getExecutionService();
    Definition definition = context.getDefinition();
    Map variables = new HashMap();
    // These names must match the ones read downstream: "delegate" by the assignment handler, and
    // "document-type", "nodePath" and "category" by the reference selector.
    variables.put("requester", context.getVariable("requester"));
    variables.put("delegate", context.getVariable("delegate"));
    variables.put("document-type", context.getVariable("document-type"));
    variables.put("nodePath", context.getVariable("nodePath"));
    variables.put("category", context.getVariable("category"));
    InvocationLog invocationLog = executionService.startProcessInstance(definition.getId(), variables);
    return invocationLog.getProcessInstance();
  }

  /**
   * This method is called when the invocation activity is asked to notify its super process
   * that the sub process has ended.
   *
   * @return the transition to be used from this invocation activity.
   */
  public String handleSubProcessEnd(ExecutionContext superContext, ExecutionContext subContext) {
    // The super process always leaves through "end", whatever the sub process outcome, so the
    // invocation activity needs a transition of that name.
    return "end";
  }
}
