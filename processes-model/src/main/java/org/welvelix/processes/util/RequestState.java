package org.welvelix.processes.util;

import org.welvelix.processes.model.Work;

/**
 * State rules for a process request, derived from its work detail.
 */
public final class RequestState {

  /**
   * Static helpers only; not instantiable.
   */
  private RequestState() {
  }

  /**
   * @param work the request work detail
   * @return true if the request is not completed
   */
  public static boolean isPending(Work work) {
    // A null work is never pending, canceled, decided or finished.
    return work != null && ! work.isCompleted();
  }

  /**
   * @param work the request work detail
   * @return true if the request is completed and was canceled
   */
  public static boolean isCanceled(Work work) {
    // A work flagged canceled but not yet completed still counts as pending.
    return work != null && work.isCompleted() && work.isCanceled();
  }

  /**
   * @param work the request work detail
   * @return true if the request is completed and was not canceled
   */
  public static boolean isDecided(Work work) {
    // A completed work is exactly one of canceled or decided.
    return work != null && work.isCompleted() && ! work.isCanceled();
  }

  /**
   * @param work the request work detail
   * @return true if the request is completed (decided or canceled)
   */
  public static boolean isFinished(Work work) {
    // Equals isCanceled or isDecided; the cancel flag is ignored.
    return work != null && work.isCompleted();
  }
}
