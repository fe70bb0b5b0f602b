// Stand-in for the task add-on's task entity.
package org.welvelix.task.domain;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Data;

@Data
@Entity
@Table(name = "TASK_TASKS")
public class Task {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "TASK_ID")
  private Long    id;

  @Column(name = "TITLE")
  private String  title;

  @Column(name = "DESCRIPTION")
  private String  description;

  @Column(name = "CREATED_BY")
  private String  createdBy;

  @Column(name = "CREATED_TIME")
  private Date    createdTime;

  @Column(name = "COMPLETED")
  private boolean completed;

  @ManyToOne
  @JoinColumn(name = "STATUS_ID")
  private Status  status;
}
