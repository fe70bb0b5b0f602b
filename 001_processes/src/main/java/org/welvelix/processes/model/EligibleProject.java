package org.welvelix.processes.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A project a new process may reuse. */
@Data
@NoArgsConstructor
public class EligibleProject {

  private long id;

}
