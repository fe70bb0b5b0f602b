// Stand-in for the jBPM-2-style context an assignment handler reads.
package org.jbpm.delegation;

public interface AssignmentContext {

  Object getVariable(String name);
}
