package org.welvelix.processes.entity;

import java.util.Date;
import java.util.Set;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A process. The move columns are written by WorkFlowDAO.requestMove and the move's own queries only. */
@Entity
@Table(name = "PROCESSES_WORK_FLOW")
@Getter
@Setter
public class WorkFlowEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "WORK_FLOW_ID")
  private Long        id;

  @Column(name = "TITLE", nullable = false)
  private String      title;

  @Column(name = "DESCRIPTION", length = 2000)
  private String      description;

  @Column(name = "SUMMARY", length = 2000)
  private String      summary;

  @Column(name = "ENABLED")
  private boolean     enabled;

  @Column(name = "CREATOR_ID")
  private Long        creatorId;

  @Column(name = "MODIFIER_ID")
  private Long        modifierId;

  @Column(name = "CREATED_DATE")
  private Date        createdDate;

  @Column(name = "MODIFIED_DATE")
  private Date        modifiedDate;

  /** The task project the requests are tasks of; several processes may share it. */
  @Column(name = "PROJECT_ID")
  private long        projectId;

  @Column(name = "SPACE_ID")
  private Long        spaceId;

  /** Entries "role:groupId" or user names. */
  @ElementCollection
  @CollectionTable(name = "PROCESSES_WF_PARTICIPATORS", joinColumns = @JoinColumn(name = "WORK_FLOW_ID"))
  @Column(name = "PARTICIPATOR")
  private Set<String> participator;

  @ElementCollection
  @CollectionTable(name = "PROCESSES_WORK_FLOW_LABELS", joinColumns = @JoinColumn(name = "WORK_FLOW_ID"))
  @Column(name = "LABEL_ID")
  private Set<Long>   labelIds;

  @ElementCollection
  @CollectionTable(name = "PROCESSES_WORK_FLOW_REQ_FORMS", joinColumns = @JoinColumn(name = "WORK_FLOW_ID"))
  @Column(name = "FORM_ID")
  private Set<Long>   requesterFormIds;

  @Column(name = "PROJECT_MOVE_PENDING", updatable = false)
  private boolean     projectMovePending;

  /** Bumped by each move request, so that a move pass sees a later change. */
  @Column(name = "MOVE_SEQ", updatable = false)
  private long        moveSeq;

  @Column(name = "MOVE_ATTEMPTS", updatable = false)
  private int         moveAttempts;

  /** Epoch milliseconds. */
  @Column(name = "MOVE_NEXT_ATTEMPT", updatable = false)
  private Long        moveNextAttempt;

  @Column(name = "MOVE_OWNER", updatable = false)
  private String      moveOwner;

  /** Epoch milliseconds. */
  @Column(name = "MOVE_LEASE_UNTIL", updatable = false)
  private Long        moveLeaseUntil;

  /** The user id of who asked for the move. */
  @Column(name = "MOVE_REQUESTED_BY", updatable = false)
  private String      moveRequestedBy;
}
