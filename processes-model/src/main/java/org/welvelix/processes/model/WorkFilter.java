package org.welvelix.processes.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Filter of a user's requests; a null criterion doesn't filter. */
@Data
@NoArgsConstructor
public class WorkFilter {

  private Boolean completed;

  private Boolean archived;

  /** The name of the request task's column. */
  private String  status;

  private boolean withCommentsCount;

}
