package org.welvelix.processes.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A process: a request form whose requests are tasks of a project. */
@Data
@NoArgsConstructor
public class WorkFlow {

  private long id;

  private long projectId;

}
