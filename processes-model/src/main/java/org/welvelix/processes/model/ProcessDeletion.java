package org.welvelix.processes.model;

import java.util.List;

/**
 * Identifiers captured from a process definition before it is deleted.
 *
 * @param requestTaskIds ids of the tasks backing the process requests
 * @param draftIds ids of the process work drafts
 */
public record ProcessDeletion(List<Long> requestTaskIds, List<Long> draftIds) {

  /**
   * Null lists become empty and others are copied immutably, so later changes to a caller's list
   * don't leak in.
   */
  public ProcessDeletion {
    requestTaskIds = requestTaskIds == null ? List.of() : List.copyOf(requestTaskIds);
    draftIds = draftIds == null ? List.of() : List.copyOf(draftIds);
  }

}
