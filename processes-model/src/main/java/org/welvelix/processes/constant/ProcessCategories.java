package org.welvelix.processes.constant;

/**
 * Constants for the process categories.
 */
public final class ProcessCategories {

  /** Object type of the category tree for processes. */
  public static final String OBJECT_TYPE = "process";

  /** Maximum depth used when filtering by category. */
  public static final int FILTER_DEPTH = 4;

  /**
   * Constant holder only; the private constructor prevents instantiation.
   */
  private ProcessCategories() {
  }

}
