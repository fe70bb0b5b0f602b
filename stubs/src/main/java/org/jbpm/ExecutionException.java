// Stand-in for the jBPM-2-style engine's checked exception.
package org.jbpm;

public class ExecutionException extends Exception {

  public ExecutionException(String message) {
    super(message);
  }
}
