// Stand-in for the task add-on's task transfer object.
package org.welvelix.task.dto;

import java.util.Date;

import lombok.Data;

@Data
public class TaskDto {

  private long      id;

  private String    title;

  private String    description;

  private String    createdBy;

  private Date      createdTime;

  private boolean   completed;

  private StatusDto status;
}
