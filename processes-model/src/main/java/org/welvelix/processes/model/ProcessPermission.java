package org.welvelix.processes.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What a user may do with a process. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessPermission {

  private boolean canAccess;

  private boolean canEdit;

  private boolean canDelete;

  private boolean canAddRequest;

}
