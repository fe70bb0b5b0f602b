/*
 * Maps one request draft to a row of PROCESSES_WORK, and Lombok generates a getter and setter for
 * each field.
 */
package org.welvelix.processes.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A request draft of a process. */
@Entity
@Table(name = "PROCESSES_WORK")
@Getter
@Setter
public class WorkEntity {

  /**
   * The database assigns the id on insert, so a new draft keeps a null id until it is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "WORK_ID")
  private Long    id;

  @Column(name = "TITLE")
  private String  title;

  @Column(name = "DESCRIPTION", length = 2000)
  private String  description;

  @Column(name = "CREATOR_ID")
  private Long    creatorId;

  /**
   * Stores the process's id as a plain value rather than an entity relation, and WorkDraftDAO
   * filters and sorts drafts on this field.
   */
  @Column(name = "WORKFLOW_ID")
  private Long    workFlowId;

  @Column(name = "IS_DRAFT")
  private boolean draft;

  @Column(name = "CREATED_DATE")
  private Date    createdDate;

  @Column(name = "MODIFIED_DATE")
  private Date    modifiedDate;
}
