package org.welvelix.processes.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.welvelix.services.attachments.model.Attachment;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A process request (the task it stands for) or a request draft. */
@Data
@NoArgsConstructor
public class Work {

  /** The task id of a request, the row id of a draft; 0 when not saved yet. */
  private long                             id;

  private String                           title;

  private String                           description;

  private long                             creatorId;

  private String                           createdBy;

  private Date                             createdDate;

  private Date                             modifiedDate;

  /** The request's task, null for a draft not sent yet. */
  private Long                             taskId;

  private Boolean                          isDraft;

  private WorkFlow                         workFlow;

  /** 0 for none. */
  private long                             workFlowId;

  /** The draft a request is sent from, null for none. */
  private Long                             draftId;

  private long                             projectId;

  /** The name of the request task's column. */
  private String                           status;

  private boolean                          completed;

  private boolean                          canceled;

  private boolean                          archived;

  /** Null when not asked for. */
  private Integer                          commentsCount;

  /** Form field values by form id and field name; null when not supplied. */
  private Map<Long, Map<String, List<Object>>> formValues;

  private List<Attachment>                 attachments;

  public Work(long id, String title, String description, long creatorId, Date createdDate, Date modifiedDate, Long taskId,
              boolean isDraft, WorkFlow workFlow) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.creatorId = creatorId;
    this.createdDate = createdDate;
    this.modifiedDate = modifiedDate;
    this.taskId = taskId;
    this.isDraft = isDraft;
    this.workFlow = workFlow;
  }

}
