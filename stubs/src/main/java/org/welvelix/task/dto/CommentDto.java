// Stand-in for the task add-on's comment transfer object.
package org.welvelix.task.dto;

import java.util.Date;

import lombok.Data;

@Data
public class CommentDto {

  private long    id;

  private String  author;

  private String  comment;

  private Date    createdTime;

  private TaskDto task;
}
