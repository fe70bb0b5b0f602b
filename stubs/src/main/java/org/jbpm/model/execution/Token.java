// Stand-in for the jBPM-2-style token: where a process instance stands and who acts there.
package org.jbpm.model.execution;

public class Token {

  private final ProcessInstance processInstance;

  private String                state;

  private String                actorId;

  public Token(ProcessInstance processInstance, String state) {
    this.processInstance = processInstance;
    this.state = state;
  }

  public ProcessInstance getProcessInstance() {
    return processInstance;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getActorId() {
    return actorId;
  }

  public void setActorId(String actorId) {
    this.actorId = actorId;
  }
}
