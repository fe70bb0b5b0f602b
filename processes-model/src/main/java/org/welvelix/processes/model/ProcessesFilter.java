package org.welvelix.processes.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Filter of the processes a user lists; a null criterion doesn't filter. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessesFilter {

  /** Text the title holds. */
  private String     query;

  private Boolean    enabled;

  /** Only the processes the user manages (true) or not (false). */
  private Boolean    manager;

  /** The category the processes are filed in, with its subcategories. */
  private Long       categoryId;

  /** Only these processes, when not null. */
  private List<Long> ids;

  /** Only the processes this space manages, when not null. */
  private Long       spaceId;

  public ProcessesFilter(String query, Boolean enabled, Boolean manager, Long categoryId) {
    this.query = query;
    this.enabled = enabled;
    this.manager = manager;
    this.categoryId = categoryId;
  }

}
