package org.welvelix.processes.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A label of the process project that the requests of a process get; id 0 for one to create. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkFlowLabel {

  private long   id;

  private String name;

}
