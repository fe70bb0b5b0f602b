// Stand-in for the task add-on's project transfer object.
package org.welvelix.task.dto;

import java.util.Set;

import lombok.Data;

@Data
public class ProjectDto {

  private long id;

  private String name;

  private String description;

  /** Permission expressions "role:groupId", or plain user names. */
  private Set<String> manager;

  private Set<String> participator;
}
