package org.welvelix.processes.constant;

/**
 * Names of the events fired by the processes module.
 */
public final class ProcessesEvents {

  /** Fired when a process is created. */
  public static final String PROCESS_CREATED = "exo.process.created";

  /** Fired when a process definition is deleted. */
  public static final String PROCESS_DELETED = "exo.process.deleted";

  /** Fired when a request draft is deleted. */
  public static final String REQUEST_DRAFT_DELETED = "exo.process.requestDraft.deleted";

  /** Fired when the project of a process changes. */
  public static final String PROCESS_PROJECT_CHANGED = "exo.process.projectChanged";

  /** Fired when a process request is created, with the request (Work) as source and its task project as data. */
  public static final String REQUEST_CREATED = "exo.process.request.created";

  /** Fired when a process request is canceled. */
  public static final String REQUEST_CANCELED = "exo.process.request.canceled";

  /**
   * Constant holder only; the private constructor prevents instantiation.
   */
  private ProcessesEvents() {
  }

}
