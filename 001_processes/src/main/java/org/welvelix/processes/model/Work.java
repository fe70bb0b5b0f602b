package org.welvelix.processes.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A process request (the task it stands for) or a request draft. */
@Data
@NoArgsConstructor
public class Work {

  private long    id;

  private long    projectId;

  private boolean completed;

  private boolean canceled;

}
