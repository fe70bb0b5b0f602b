// Stand-in for the task add-on's status (board column) entity.
package org.welvelix.task.domain;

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
@Table(name = "TASK_STATUS")
public class Status {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "STATUS_ID")
  private Long    id;

  @Column(name = "NAME")
  private String  name;

  @Column(name = "RANK")
  private Integer rank;

  @ManyToOne
  @JoinColumn(name = "PROJECT_ID")
  private Project project;
}
