// Stand-in for the jBPM-2-style assignment delegation: selects the actor of a state.
package org.jbpm.delegation;

public interface AssignmentHandler {

  String selectActor(AssignmentContext assignmentContext);
}
