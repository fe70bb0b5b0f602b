// Stand-in for the jBPM-2-style engine: keeps the variables of each process instance, runs action handlers, asks
// assignment handlers for the actor, invokes sub-processes and, when one ends, leaves the invoking state.
package org.jbpm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.delegation.ActionHandler;
import org.jbpm.delegation.AssignmentContext;
import org.jbpm.delegation.AssignmentHandler;
import org.jbpm.delegation.ExecutionContext;
import org.jbpm.delegation.ProcessInvocationContext;
import org.jbpm.delegation.ProcessInvocationHandler;
import org.jbpm.model.definition.DefaultType;
import org.jbpm.model.definition.Definition;
import org.jbpm.model.execution.ProcessInstance;
import org.jbpm.model.execution.Token;
import org.jbpm.model.log.InvocationLog;

public class ExecutionService {

  private final Map<Long, Definition>               definitions = new LinkedHashMap<>();

  /** The handler of each pending invocation, by the token that invoked it. */
  private final Map<Token, ProcessInvocationHandler> invocations = new HashMap<>();

  private long                                      lastId;

  public Definition deployDefinition(String name, String startState) {
    Definition definition = new Definition(++lastId, name, startState);
    definitions.put(definition.getId(), definition);
    return definition;
  }

  public InvocationLog startProcessInstance(Long definitionId, Map<String, Object> variables) throws ExecutionException {
    Definition definition = definitions.get(definitionId);
    if (definition == null) {
      throw new ExecutionException("No process definition " + definitionId);
    }
    return new InvocationLog(new ProcessInstance(++lastId, definition, variables));
  }

  public void execute(Token token, ActionHandler handler) {
    handler.execute(new Context(token, null));
  }

  /** Asks the handler for the actor of the token's state and keeps it on the token. */
  public String assign(Token token, AssignmentHandler handler) {
    token.setActorId(handler.selectActor(new Context(token, null)));
    return token.getActorId();
  }

  /** Has the handler start a sub-process of that definition; the token waits for its end. */
  public ProcessInstance invoke(Token token, ProcessInvocationHandler handler, Definition subDefinition) throws ExecutionException {
    ProcessInstance subProcess = handler.startSubProcess(new Context(token, subDefinition));
    subProcess.setSuperProcessToken(token);
    invocations.put(token, handler);
    return subProcess;
  }

  /** Moves the token by that transition; a sub-process that ends so has its super token leave the invocation. */
  public void signal(Token token, String transition) throws ExecutionException {
    String destination = token.getProcessInstance().getDefinition().getDestination(token.getState(), transition);
    if (destination == null) {
      throw new ExecutionException("No transition " + transition + " from state " + token.getState());
    }
    token.setState(destination);
    Token superToken = token.getProcessInstance().getSuperProcessToken();
    if (token.getProcessInstance().hasEnded() && superToken != null) {
      ProcessInvocationHandler handler = invocations.remove(superToken);
      signal(superToken, handler.handleSubProcessEnd(new Context(superToken, null), new Context(token, null)));
    }
  }

  private class Context implements ProcessInvocationContext, AssignmentContext {

    private final Token      token;

    private final Definition definition;

    Context(Token token, Definition definition) {
      this.token = token;
      this.definition = definition;
    }

    @Override
    public Object getVariable(String name) {
      return token.getProcessInstance().getVariables().get(name);
    }

    @Override
    public void setVariable(String name, Object value) {
      token.getProcessInstance().getVariables().put(name, value);
    }

    @Override
    public void createVariable(String name, Token variableToken, DefaultType type) {
      variableToken.getProcessInstance().getVariables().putIfAbsent(name, null);
    }

    @Override
    public Token getToken() {
      return token;
    }

    @Override
    public ExecutionService getExecutionService() {
      return ExecutionService.this;
    }

    @Override
    public Definition getDefinition() {
      return definition;
    }
  }
}
