// Stand-in for the task add-on's status (board column) transfer object.
package org.welvelix.task.dto;

import lombok.Data;

@Data
public class StatusDto {

  private Long       id;

  private String     name;

  private Integer    rank;

  private ProjectDto project;
}
