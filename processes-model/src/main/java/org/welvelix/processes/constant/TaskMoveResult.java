package org.welvelix.processes.constant;

/** Outcome of attempting to move one task to a project. */
public enum TaskMoveResult {
  /** The task was added to the project. */
  MOVED,

  /** The task already belongs to a project. */
  IN_PROJECT,

  /** The task no longer exists. */
  NOT_FOUND
}
