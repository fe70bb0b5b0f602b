package org.welvelix.processes.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A page of eligible projects. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EligibleProjects {

  /**
   * Starts empty rather than null and holds one page, while size is the overall total.
   */
  private List<EligibleProject> projects = new ArrayList<>();

  /** Total number of eligible projects. */
  private int size;

}
