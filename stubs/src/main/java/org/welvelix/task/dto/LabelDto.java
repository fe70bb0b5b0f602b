// Stand-in for the task add-on's label transfer object.
package org.welvelix.task.dto;

import lombok.Data;

@Data
public class LabelDto {

  private long       id;

  private String     name;

  private String     color;

  private String     username;

  private ProjectDto project;
}
