/*
 * Picks the validator actor from the "delegate" variable, or a fixed group when none is given.
 */
package org.welvelix.processes.article;

import org.jbpm.delegation.AssignmentContext;
import org.jbpm.delegation.AssignmentHandler;

public class ValidatorAssignementHandler implements AssignmentHandler {
  public ValidatorAssignementHandler(){
  }

  public String selectActor(AssignmentContext assignmentContext){
    String delegate = (String)assignmentContext.getVariable("delegate");
    // An empty string counts the same as a missing delegate.
    if(delegate != null && !"".equals(delegate))
      return delegate;
    return "member:/company/direction";
  }
}
