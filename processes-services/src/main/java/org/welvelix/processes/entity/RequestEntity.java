package org.welvelix.processes.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Records that a task is a request of a process, with the request's own state. */
@Entity
@Table(name = "PROCESSES_REQUEST")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestEntity {

  /** The task is the request: its id is the key. */
  @Id
  @Column(name = "TASK_ID")
  private Long    taskId;

  @Column(name = "WORK_FLOW_ID")
  private Long    workFlowId;

  @Column(name = "CREATOR_ID")
  private Long    creatorId;

  /** Null until a state is stored. */
  @Column(name = "CANCELED")
  private Boolean canceled;

  /** Archived on the requester's side; null until a state is stored. */
  @Column(name = "ARCHIVED")
  private Boolean archived;

  public RequestEntity(Long taskId, Long workFlowId, Long creatorId) {
    this(taskId, workFlowId, creatorId, null, null);
  }

  public boolean isCanceledRequest() {
    return Boolean.TRUE.equals(canceled);
  }

  public boolean isArchivedRequest() {
    return Boolean.TRUE.equals(archived);
  }
}
