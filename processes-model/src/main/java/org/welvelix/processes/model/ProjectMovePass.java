package org.welvelix.processes.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Result and progress of one move pass over a {@link ProjectMoveState}. */
public class ProjectMovePass {

  /** Number of failed ids remembered; the failure count still counts every failure. */
  public static final int LOGGED_FAILURES = 20;

  private int moved;

  private int failed;

  private final List<Long> failedIds = new ArrayList<>();

  private long lastRenewal;

  public void countMoved() {
    moved++;
  }

  /**
   * Every failure is counted, but only the first LOGGED_FAILURES ids are kept; 25 failures keep 20
   * ids.
   */
  public void countFailed(long taskId) {
    failed++;
    if (failedIds.size() < LOGGED_FAILURES) {
      failedIds.add(taskId);
    }
  }

  public int getMoved() {
    return moved;
  }

  public int getFailed() {
    return failed;
  }

  /** A capped sample of the failed task ids (full count in {@link #getFailed()}). */
  public List<Long> getFailedIds() {
    // Read-only view that still reflects failures recorded later on this pass.
    return Collections.unmodifiableList(failedIds);
  }

  public long getLastRenewal() {
    return lastRenewal;
  }

  public void setLastRenewal(long lastRenewal) {
    this.lastRenewal = lastRenewal;
  }

}
