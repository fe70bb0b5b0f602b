package org.welvelix.processes.constant;

/** Whether a project was newly created or an existing one was used. */
public enum ProjectMode {
  /** A new project was created. */
  NEW,

  /** An existing project was used. */
  EXISTING
}
