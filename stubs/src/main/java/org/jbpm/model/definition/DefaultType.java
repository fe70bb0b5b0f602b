// Stand-in for the jBPM-2-style variable types.
package org.jbpm.model.definition;

public enum DefaultType {
  STRING
}
