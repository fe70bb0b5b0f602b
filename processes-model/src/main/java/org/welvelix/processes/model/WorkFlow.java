package org.welvelix.processes.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.processes.constant.ProjectMode;
import org.welvelix.services.attachments.model.Attachment;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A process: a request form whose requests are tasks of a project. */
@Data
@NoArgsConstructor
public class WorkFlow {

  /** 0 for a process not saved yet. */
  private long                id;

  private String              title;

  private String              description;

  private String              summary;

  private boolean             enabled;

  private long                creatorId;

  private long                modifierId;

  private Date                createdDate;

  private Date                modifiedDate;

  private long                projectId;

  /** Id of the space managing the process, null when none. */
  private String              spaceId;

  /** Whether the process gets a new project or reuses an existing one; null on updates that keep it. */
  private ProjectMode         projectMode;

  /** Permission expressions "role:groupId" or user names of the project managers. */
  private Set<String>         manager;

  private Set<String>         participator;

  /** Users allowed to create requests. */
  private List<String>        requestsCreators;

  /** The process form; null keeps or sets none, 0 removes it. */
  private Long                requestFormId;

  /** Null when not supplied, distinct from an empty list. */
  private List<Long>          requesterFormIds;

  /** Null when not supplied, distinct from an empty list. */
  private List<WorkFlowLabel> labels;

  private ProcessPermission   acl;

  private Attachment          illustrativeAttachment;

  private List<Attachment>    attachments;

  private Map<String, String> titleTranslations;

  private Map<String, String> descriptionTranslations;

  private Map<String, String> summaryTranslations;

}
