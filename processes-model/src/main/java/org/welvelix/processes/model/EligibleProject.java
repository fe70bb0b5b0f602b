package org.welvelix.processes.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A project a new process may reuse, with the processes it already feeds. */
@Data
@NoArgsConstructor
public class EligibleProject {

  private long                   id;

  private String                 name;

  private List<ProcessReference> workflows = new ArrayList<>();

}
