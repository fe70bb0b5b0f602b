/*
 * Keeps processes as rows with label and requester-form id sets, each tied to a task project whose
 * columns and managers come from the task services. Requests are tasks in that project plus a
 * request record keyed by task id, and drafts are separate rows. Reads join a row with its
 * project's managers, participators and the reader's permission. Task searches use TaskQuery
 * conditions that keep only tasks having a request record. Project moves are tracked on the
 * process row with owner claims, and request writes first follow a pending move. The shared
 * `cancelling` set, used from any thread, marks requests whose cancellation is writing their task.
 */
package org.welvelix.processes.storage;

import static org.welvelix.processes.storage.ProcessesMapper.workFlowIdOf;
import static org.welvelix.processes.storage.ProcessesStorage.inTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.constant.ProcessesEvents;
import org.welvelix.processes.constant.TaskMoveResult;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkDraftDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.ProcessReference;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.ProjectMoveState;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.service.ProcessesAttachmentService;
import org.welvelix.processes.service.ProcessesServiceImpl;
import org.welvelix.services.attachments.model.Attachment;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dao.condition.PredicateCondition;
import org.welvelix.task.dao.condition.SingleCondition;
import org.welvelix.task.dto.CommentsSummaryDto;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.CommentService;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.welvelix.task.service.TaskService;

/**
 * The processes and drafts on the database; the requests are tasks of the process project, each with a request
 * record. Saves and deletions run in the caller's transaction, if any.
 */
public class ProcessesStorageImpl implements ProcessesStorage {

  private static final Log                 LOG             = ExoLogger.getLogger(ProcessesStorageImpl.class);

  private final WorkFlowDAO                workFlowDAO;

  private final WorkDraftDAO               workDraftDAO;

  private final RequestDAO                 requestDAO;

  private final TaskService                taskService;

  private final ProjectService             projectService;

  private final StatusService              statusService;

  private final IdentityManager            identityManager;

  private final SpaceService               spaceService;

  private final ListenerService            listenerService;

  private final ProcessesAttachmentService processesAttachmentService;

  private final UserACL                    userACL;

  private final LabelService               labelService;

  private final CommentService             commentService;

  /** The requests whose cancellation is writing their task. */
  private final Set<Long>                  cancelling      = ConcurrentHashMap.newKeySet();

  public ProcessesStorageImpl(WorkFlowDAO workFlowDAO,
                              WorkDraftDAO workDraftDAO,
                              RequestDAO requestDAO,
                              TaskService taskService,
                              ProjectService projectService,
                              StatusService statusService,
                              IdentityManager identityManager,
                              SpaceService spaceService,
                              ListenerService listenerService,
                              ProcessesAttachmentService processesAttachmentService,
                              FileService fileService,
                              UserACL userACL,
                              LabelService labelService,
                              CommentService commentService) {
    this.workFlowDAO = workFlowDAO;
    this.workDraftDAO = workDraftDAO;
    this.requestDAO = requestDAO;
    this.taskService = taskService;
    this.projectService = projectService;
    this.statusService = statusService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.listenerService = listenerService;
    this.processesAttachmentService = processesAttachmentService;
    this.userACL = userACL;
    this.labelService = labelService;
    this.commentService = commentService;
  }

  /**
   * With a null userId, no permission is computed, so the model's acl is left as built.
   */
  @Override
  public WorkFlow getWorkFlowById(long id, Long userId) {
    WorkFlowEntity entity = workFlowDAO.find(id);
    return entity == null ? null : toWorkFlow(entity, userId);
  }

  @Override
  public WorkFlow getWorkFlowByProjectId(long projectId) {
    // No reader is given, so the returned process carries no computed permissions.
    WorkFlowEntity entity = workFlowDAO.getWorkFlowByProjectId(projectId);
    return entity == null ? null : toWorkFlow(entity, null);
  }

  /** The processes the user edits, or sees enabled, of the filter. */
  @Override
  public List<WorkFlow> findWorkFlows(ProcessesFilter filter, long userId, int offset, int limit) {
    // All matching rows and permissions are loaded first, and paging happens in memory. Editors
    // keep every process, while other users keep only enabled ones they can access. A limit of 0
    // or less means no limit; for example, offset 10 with limit 0 returns everything from the
    // eleventh on.
    return findWorkFlowRights(filter, userId).stream()
                                             .filter(w -> w.getAcl().isCanEdit()
                                                 || w.isEnabled() && w.getAcl().isCanAccess())
                                             .skip(offset)
                                             .limit(limit > 0 ? limit : Long.MAX_VALUE)
                                             .toList();
  }

  /** The processes of the filter, only those the user edits when it asks for managed ones. */
  @Override
  public List<WorkFlow> findWorkFlowRights(ProcessesFilter filter, long userId) {
    // The manager filter applies only when it is exactly TRUE, so null or FALSE keeps every
    // process.
    return workFlowDAO.findWorkFlows(filter.getQuery(), filter.getEnabled(), filter.getIds(), filter.getSpaceId())
                      .stream()
                      .map(entity -> toWorkFlow(entity, userId))
                      .filter(w -> !Boolean.TRUE.equals(filter.getManager()) || w.getAcl().isCanEdit())
                      .toList();
  }

  @Override
  public WorkFlow saveWorkFlow(WorkFlow workFlow, long userId) {
    // Null labels leave the stored label set untouched on update. Otherwise every label must be
    // readable, or labelIds throws IllegalArgumentException.
    Set<Long> labelIds = workFlow.getLabels() == null ? null : labelIds(workFlow.getLabels());
    // Id 0 means a new row. Any other id must exist, or EntityNotFoundException is thrown before
    // anything is written.
    WorkFlowEntity entity = workFlow.getId() == 0 ? new WorkFlowEntity() : workFlowDAO.find(workFlow.getId());
    if (entity == null) {
      throw new jakarta.persistence.EntityNotFoundException("processes.workflow.notFound");
    }
    ProcessesMapper.copy(workFlow, entity);
    entity.setModifierId(userId);
    entity.setModifiedDate(new Date());
    // A new row always gets both sets, built empty when the model gives null, because replace
    // turns a null wanted list into an empty set.
    if (labelIds != null || entity.getId() == null) {
      entity.setLabelIds(replace(entity.getLabelIds(), labelIds));
    }
    if (workFlow.getRequesterFormIds() != null || entity.getId() == null) {
      entity.setRequesterFormIds(replace(entity.getRequesterFormIds(), workFlow.getRequesterFormIds()));
    }
    // A null entity id marks a row not yet created, and its creation date is the same instant as
    // its modification date.
    if (entity.getId() == null) {
      entity.setCreatorId(userId);
      entity.setCreatedDate(entity.getModifiedDate());
      workFlowDAO.create(entity);
    } else {
      workFlowDAO.update(entity);
    }
    // The saved id and audit fields are written back onto the caller's model, with a null creator
    // read as 0.
    workFlow.setId(entity.getId());
    workFlow.setCreatorId(entity.getCreatorId() == null ? 0 : entity.getCreatorId());
    workFlow.setCreatedDate(entity.getCreatedDate());
    workFlow.setModifierId(userId);
    workFlow.setModifiedDate(entity.getModifiedDate());
    return workFlow;
  }

  /** Creates the task project of a new process, managed by its space's managers, with the initial columns. */
  @Override
  public WorkFlow createProject(WorkFlow workFlow) {
    // An unknown space stops creation with IllegalArgumentException before any project exists.
    Space space = spaceService.getSpaceById(workFlow.getSpaceId());
    if (space == null) {
      throw new IllegalArgumentException("processes.space.notFound");
    }
    ProjectDto project = new ProjectDto();
    project.setName(workFlow.getTitle());
    project.setDescription(workFlow.getDescription());
    // The entries use the "role:groupId" form that matches() reads when computing permissions.
    project.setManager(new HashSet<>(Set.of("manager:" + space.getGroupId())));
    project.setParticipator(new HashSet<>(Set.of("member:" + space.getGroupId())));
    ProjectDto created = projectService.createProject(project);
    // The initial columns are needed later, since createRequest puts new tasks in the project's
    // default column and fails without one.
    statusService.createInitialStatuses(created);
    // Only the model gets the project id and members; this method writes no process row.
    workFlow.setProjectId(created.getId());
    workFlow.setManager(created.getManager());
    workFlow.setParticipator(created.getParticipator());
    return workFlow;
  }

  @Override
  public ProcessDeletion deleteWorkflowById(long id) {
    // Joins the caller's transaction, or opens one that a failure rolls back.
    return inTransaction(() -> deleteWorkflowRows(id));
  }

  /** Deletes the process row, its drafts and its request records (not the tasks), in the caller's transaction. */
  public ProcessDeletion deleteWorkflowRows(long workFlowId) {
    // A missing process deletes nothing and returns a result with null lists.
    WorkFlowEntity workFlow = workFlowDAO.find(workFlowId);
    if (workFlow == null) {
      return new ProcessDeletion(null, null);
    }
    List<WorkEntity> drafts = workDraftDAO.getDraftsByWorkflowId(workFlowId);
    // The task ids are read before their records are deleted so they can be returned; the tasks
    // themselves are left in place.
    List<Long> taskIds = requestDAO.findTaskIdsByWorkFlowId(workFlowId);
    // Records go first, then drafts, then the process row, all in the same transaction.
    requestDAO.deleteByWorkFlowId(workFlowId);
    drafts.forEach(workDraftDAO::delete);
    workFlowDAO.delete(workFlow);
    return new ProcessDeletion(taskIds, drafts.stream().map(WorkEntity::getId).toList());
  }

  @Override
  public List<Long> getRequesterFormIds(long workFlowId) {
    WorkFlowEntity entity = workFlowDAO.find(workFlowId);
    // Goes through the mapper so the ids come back sorted, and an empty list is returned when
    // there is no row.
    return entity == null ? List.of() : ProcessesMapper.toWorkFlow(entity).getRequesterFormIds();
  }

  @Override
  public Map<Long, List<ProcessReference>> findProcessesOfProjects(List<Long> projectIds, long spaceId) {
    Map<Long, List<ProcessReference>> processes = new LinkedHashMap<>();
    // Rows are grouped by their first column into references built from the second and third,
    // keeping the DAO's row order because a LinkedHashMap is used.
    for (Object[] row : workFlowDAO.findProcessesOfProjects(projectIds, spaceId)) {
      processes.computeIfAbsent((Long) row[0], id -> new ArrayList<>())
               .add(new ProcessReference((Long) row[1], (String) row[2]));
    }
    return processes;
  }

  @Override
  public void linkWorkFlowAttachments(WorkFlow saved, WorkFlow sent, long userId) {
    // With no sent process or no sent attachments, the saved model's attachments are left as they
    // are.
    if (sent != null && sent.getAttachments() != null) {
      Attachment[] attachments = sent.getAttachments().toArray(Attachment[]::new);
      saved.setAttachments(processesAttachmentService.selectProcessAttachments(saved.getId(),
                                                                              saved.getProjectId(),
                                                                              userId,
                                                                              attachments));
    }
  }

  @Override
  public void requestProjectMove(long workFlowId, String requestedBy, long now) {
    workFlowDAO.requestMove(workFlowId, requestedBy, now);
  }

  @Override
  public Work getWorkDraftById(long id) {
    WorkEntity entity = workDraftDAO.find(id);
    return entity == null ? null : toDraft(entity);
  }

  @Override
  public void deleteWorkDraftById(long id) {
    // A missing draft is a no-op. Otherwise the row is deleted first, then its attachments.
    WorkEntity entity = workDraftDAO.find(id);
    if (entity != null) {
      workDraftDAO.delete(entity);
      processesAttachmentService.deleteDraftAttachments(id);
    }
  }

  /** Writes the title and description of a draft, stored as a draft whatever the model says. */
  @Override
  public Work saveWorkDraftRow(Work draft, long userId) {
    // Passing false makes writeDraft keep the draft flag set and skip the creator, date and
    // process overrides.
    return writeDraft(draft, userId, false);
  }

  /** Writes the whole draft row as the model states it. */
  @Override
  public Work saveWorkDraft(Work draft, long userId) {
    return writeDraft(draft, userId, true);
  }

  @Override
  public List<Attachment> copyProcessAttachmentsToDraft(long draftId, WorkFlow workFlow, long userId) {
    // The list returned is whatever the draft holds after the copy, read back from the attachment
    // service.
    processesAttachmentService.copyProcessAttachmentsToDraft(workFlow.getId(), draftId);
    return processesAttachmentService.getDraftAttachments(draftId);
  }

  /** Creates the request's task in the first column of its process project, and its request record. */
  @Override
  public Work createRequest(Work request, long userId) {
    // Both failure checks run before any task is created, so a missing process or column leaves
    // nothing behind. When the creator's identity is unknown, the task has a null author. The
    // record is keyed by the new task's id, and the returned model carries only the mapped process
    // row, without labels or permissions.
    return inTransaction(() -> {
      long workFlowId = workFlowIdOf(request);
      WorkFlowEntity workFlow = workFlowDAO.find(workFlowId);
      if (workFlow == null) {
        throw new jakarta.persistence.EntityNotFoundException("processes.workflow.notFound");
      }
      StatusDto column = statusService.getDefaultStatus(workFlow.getProjectId());
      if (column == null) {
        throw new IllegalStateException("processes.project.noColumn");
      }
      Identity creator = identityManager.getIdentity(userId);
      TaskDto task = new TaskDto();
      task.setTitle(request.getTitle());
      task.setDescription(request.getDescription());
      task.setCreatedBy(creator == null ? null : creator.getRemoteId());
      task.setStatus(column);
      TaskDto created = taskService.createTask(task);
      RequestEntity record = requestDAO.create(new RequestEntity(created.getId(), workFlowId, userId));
      return ProcessesMapper.toWork(created, record, ProcessesMapper.toWorkFlow(workFlow));
    });
  }

  @Override
  public Work completeRequest(Work created, Work sent, long userId) {
    // The draft the request came from is removed only after the request exists. A broadcast
    // failure is just logged, so it never undoes the creation.
    if (sent != null && sent.getDraftId() != null) {
      deleteWorkDraftById(sent.getDraftId());
    }
    broadcast(ProcessesEvents.REQUEST_CREATED, created, findProject(created.getProjectId()));
    return created;
  }

  @Override
  public void removeRequest(long taskId) {
    // The record and the task are removed together; in a transaction of its own, a failing task
    // deletion also rolls back the record deletion.
    inTransaction(() -> {
      deleteRecord(taskId);
      taskService.deleteTask(taskId);
      return null;
    });
  }

  /** Creates a request (id 0), or writes the title, description and column (by name) of its task. */
  @Override
  public Work saveWork(Work work, long userId) {
    // Id 0 creates the request, then deletes its draft and announces it.
    if (work.getId() == 0) {
      return completeRequest(createRequest(work, userId), work, userId);
    }
    // Only the task is looked up here, and an unknown task throws EntityNotFoundException.
    TaskDto task = findTask(work.getId());
    if (task == null) {
      throw new jakarta.persistence.EntityNotFoundException("processes.request.notFound");
    }
    // A pending process move may send the task to another project first, and that project is then
    // used to find the column.
    Long movedTo = followPendingMove(task);
    if (work.getTitle() != null) {
      task.setTitle(work.getTitle());
    }
    if (work.getDescription() != null) {
      task.setDescription(work.getDescription());
    }
    StatusDto status = task.getStatus();
    // The column is looked up in the moved-to project, else in the task's current project. With
    // neither, or no column of that name, the task keeps its column.
    Long projectId = movedTo;
    if (projectId == null && status != null && status.getProject() != null) {
      projectId = status.getProject().getId();
    }
    if (work.getStatus() != null && projectId != null) {
      StatusDto column = findColumn(projectId, work.getStatus());
      if (column != null) {
        task.setStatus(column);
      }
    }
    return toWork(taskService.updateTask(task));
  }

  @Override
  public Work getWorkById(long id) {
    // A task without a request record is not a request, so it gives null, as does a request whose
    // task is gone.
    TaskDto task = requestDAO.find(id) == null ? null : findTask(id);
    return task == null ? null : toWork(task);
  }

  @Override
  public List<Work> getWorks(long userId, WorkFilter filter, int offset, int limit) {
    TaskQuery query = myRequests(userId, filter);
    // Ids descending puts the newest tasks first.
    query.setOrderBy(List.of(new OrderBy("id", false)));
    // Comment counts are fetched only when the filter asks for them.
    return toWorks(taskService.findTasks(query, offset, limit), filter.isWithCommentsCount());
  }

  @Override
  public List<Work> getRequests(List<Long> workFlowIds, Boolean completed, int offset, int limit) {
    TaskQuery query = requestsOf(workFlowIds, completed);
    query.setOrderBy(List.of(new OrderBy("id", false)));
    return toWorks(taskService.findTasks(query, offset, limit), false);
  }

  /**
   * Records, and optionally comment summaries, are read in one batch for the whole page. Process
   * rows are cached per id, so each one is read once per page. A task without a record gets no
   * process, and a task without a summary counts 0 comments.
   */
  private List<Work> toWorks(List<TaskDto> tasks, boolean withCommentsCount) {
    List<Long> taskIds = tasks.stream().map(TaskDto::getId).toList();
    Map<Long, RequestEntity> records = taskIds.isEmpty() ? Map.of() : requestDAO.findByTaskIds(taskIds);
    Map<Long, CommentsSummaryDto> comments = withCommentsCount && !taskIds.isEmpty()
        ? commentService.getCommentsSummaries(taskIds)
        : null;
    Map<Long, WorkFlow> workFlows = new HashMap<>();
    List<Work> works = new ArrayList<>();
    for (TaskDto task : tasks) {
      RequestEntity record = records.get(task.getId());
      Long workFlowId = record == null ? null : record.getWorkFlowId();
      WorkFlow workFlow = workFlowId == null ? null : workFlows.computeIfAbsent(workFlowId, this::basicWorkFlow);
      Work work = ProcessesMapper.toWork(task, record, workFlow);
      if (comments != null) {
        CommentsSummaryDto summary = comments.get(task.getId());
        work.setCommentsCount(summary == null ? 0 : (int) summary.getCommentsCount());
      }
      works.add(work);
    }
    return works;
  }

  /** How many of the user's own requests the filter gives. */
  public int countWorks(long userId, WorkFilter filter) {
    // Same query as getWorks, without order or paging.
    return taskService.countTasks(myRequests(userId, filter));
  }

  /** A page of the request task ids of a process, ascending, after the given id when there is one. */
  public List<Long> getRequestTaskIds(long workFlowId, Long afterTaskId, int pageSize) {
    // Pages are cut by id rather than by offset. For example, over ids 3, 5 and 9 with a page size
    // of 2, null gives [3, 5] and 5 gives [9].
    if (pageSize <= 0) {
      throw new IllegalArgumentException("The page size must be positive: " + pageSize);
    }
    TaskQuery query = requestsOf(List.of(workFlowId), null);
    if (afterTaskId != null) {
      query.addCondition(new PredicateCondition((cb, criteria, root) -> cb.greaterThan(root.<Long> get("id"), afterTaskId)));
    }
    query.setOrderBy(List.of(new OrderBy("id", true)));
    return taskService.findTasks(query, 0, pageSize).stream().map(TaskDto::getId).toList();
  }

  /** @return the projects the request tasks of a process are in */
  public Set<Long> getRequestProjectIds(long workFlowId) {
    Set<Long> projectIds = new HashSet<>();
    // Only the project id field of each request task is read; tasks without a project give null
    // and are skipped, and the set drops duplicates.
    for (Object projectId : taskService.selectTaskField(requestsOf(List.of(workFlowId), null), "status.project.id")) {
      if (projectId != null) {
        projectIds.add((Long) projectId);
      }
    }
    return projectIds;
  }

  @Override
  public Map<Long, Long> getRequestWorkFlowIds(List<Long> taskIds) {
    // Empty input returns an empty mutable map without querying.
    return taskIds.isEmpty() ? new HashMap<>() : requestDAO.findWorkFlowIdsByTaskIds(taskIds);
  }

  public int countRequests(long workFlowId) {
    return countRequests(List.of(workFlowId), null);
  }

  /** @param completed null for all the requests */
  public int countRequests(long workFlowId, Boolean completed) {
    return countRequests(List.of(workFlowId), completed);
  }

  /** The requests of the processes, completed or not when stated, in one count. */
  public int countRequests(List<Long> workFlowIds, Boolean completed) {
    return taskService.countTasks(requestsOf(workFlowIds, completed));
  }

  /** Writes the completion of a request's task, once the task followed a pending move of its process. */
  @Override
  public Work updateWorkCompleted(long taskId, boolean completed) throws Exception {
    // The pending move is followed before the completion is set, so the completion is saved on the
    // task as it stands in its new project. A missing task makes getTask throw.
    TaskDto task = taskService.getTask(taskId);
    followPendingMove(task);
    task.setCompleted(completed);
    return toWork(taskService.updateTask(task));
  }

  /**
   * When the task write fails, the former flags are written back and the task's failure is thrown.
   *
   * @throws jakarta.persistence.EntityNotFoundException when the task is no request
   */
  @Override
  public RequestEntity saveRequestState(long taskId, Boolean canceled, Boolean archived, Boolean completed) {
    // Only tasks with a request record qualify.
    RequestEntity record = requestDAO.find(taskId);
    if (record == null) {
      throw new jakarta.persistence.EntityNotFoundException("processes.request.notFound");
    }
    Boolean formerCanceled = record.getCanceled();
    Boolean formerArchived = record.getArchived();
    // The flags are written only when at least one is given, and a null one keeps its former
    // value. For example, canceled=true with archived=null sets canceled and leaves archived as it
    // was.
    boolean flagged = canceled != null || archived != null;
    if (flagged) {
      record.setCanceled(canceled == null ? formerCanceled : canceled);
      record.setArchived(archived == null ? formerArchived : archived);
      requestDAO.update(record);
    }
    // Without a completion, the task is not touched.
    if (completed == null) {
      return record;
    }
    // Guarded only when cancelling and when this call added the id. A concurrent call that found
    // the id already present neither adds nor removes it, so the first holder keeps the mark until
    // it ends. While the id is present, clearLeftoverCancel leaves the new cancel mark alone.
    boolean guarded = Boolean.TRUE.equals(canceled) && cancelling.add(taskId);
    try {
      TaskDto task = taskService.getTask(taskId);
      task.setCompleted(completed);
      taskService.updateTask(task);
      return record;
    } catch (RuntimeException | EntityNotFoundException e) {
      // The task service's checked not-found exception is rethrown as the persistence runtime one
      // with the same message, while other runtime failures are rethrown as they are.
      RuntimeException failure = e instanceof RuntimeException runtime
          ? runtime
          : new jakarta.persistence.EntityNotFoundException(e.getMessage());
      // The flags are written back only if this call changed them. A failure while restoring is
      // attached as suppressed, so the task failure stays the one thrown.
      if (flagged) {
        record.setCanceled(formerCanceled);
        record.setArchived(formerArchived);
        try {
          requestDAO.update(record);
        } catch (RuntimeException restoreFailure) {
          failure.addSuppressed(restoreFailure);
        }
      }
      throw failure;
    } finally {
      // Only the call that added the id removes it.
      if (guarded) {
        cancelling.remove(taskId);
      }
    }
  }

  @Override
  public boolean clearLeftoverCancel(long taskId) {
    // Returns false without reading the record while this request's own cancellation is writing
    // its task. It also returns false when there is no record or the record is not canceled.
    if (cancelling.contains(taskId)) {
      return false;
    }
    RequestEntity record = requestDAO.find(taskId);
    if (record == null || !record.isCanceledRequest()) {
      return false;
    }
    record.setCanceled(false);
    requestDAO.update(record);
    return true;
  }

  @Override
  public void broadcastRequestCanceled(long taskId) {
    // A missing task, or one without a project, sends no event. The event's source is the task and
    // its data is the task's project.
    TaskDto task = findTask(taskId);
    ProjectDto project = task == null || task.getStatus() == null ? null : task.getStatus().getProject();
    if (project != null) {
      broadcast(ProcessesEvents.REQUEST_CANCELED, task, project);
    }
  }

  @Override
  public List<Long> findDueProjectMoves(long now) {
    // Run in a transaction so the query works even when no caller opened one.
    return inTransaction(() -> workFlowDAO.findDueMoves(now));
  }

  @Override
  public boolean claimProjectMove(long workFlowId, String owner, long now, long leaseUntil) {
    return workFlowDAO.claimMove(workFlowId, owner, now, leaseUntil);
  }

  @Override
  public boolean renewProjectMove(long workFlowId, String owner, long leaseUntil) {
    return workFlowDAO.renewMove(workFlowId, owner, leaseUntil);
  }

  @Override
  public void releaseProjectMove(long workFlowId, String owner) {
    workFlowDAO.releaseMove(workFlowId, owner);
  }

  @Override
  public ProjectMoveState getProjectMoveState(long workFlowId) {
    // The first four columns of the move row fill the state; followPendingMove reads the same
    // row's fifth column as the pending flag.
    Object[] row = inTransaction(() -> workFlowDAO.findMoveState(workFlowId));
    return row == null ? null : new ProjectMoveState((Long) row[0], (String) row[1], (Long) row[2], (Integer) row[3]);
  }

  @Override
  public List<Long> getRequestRecordIds(long workFlowId) {
    return inTransaction(() -> requestDAO.findTaskIdsByWorkFlowId(workFlowId));
  }

  /** Runs as the current user (the move's requester). */
  @Override
  public TaskMoveResult moveRequestTask(long taskId, long projectId) {
    // A vanished task loses its record and gives NOT_FOUND. A task already in the project gives
    // IN_PROJECT. Any other failure from getTask propagates.
    TaskDto task;
    try {
      task = taskService.getTask(taskId);
    } catch (EntityNotFoundException e) {
      inTransaction(() -> deleteRecord(taskId));
      return TaskMoveResult.NOT_FOUND;
    }
    if (projectIdOf(task) == projectId) {
      return TaskMoveResult.IN_PROJECT;
    }
    // A null user name means the labels are read as the current conversation's user.
    sendToProject(task, projectId, null);
    return TaskMoveResult.MOVED;
  }

  @Override
  public int countRequestsOutsideProject(long workFlowId, long projectId) {
    // Counts the process's request tasks that the DAO's outsideProject condition keeps.
    TaskQuery query = requestsOf(List.of(workFlowId), null);
    query.addCondition(new PredicateCondition((cb, criteria, root) -> RequestDAO.outsideProject(cb, root, projectId)));
    return taskService.countTasks(query);
  }

  @Override
  public boolean scheduleProjectMove(long workFlowId, long seq, String owner, int attempts, Long nextAttempt) {
    return workFlowDAO.scheduleMove(workFlowId, seq, owner, attempts, nextAttempt);
  }

  @Override
  public boolean endProjectMove(long workFlowId, long seq, String owner) {
    return workFlowDAO.endMove(workFlowId, seq, owner);
  }

  /**
   * While the request's process has a move pending to another project that still exists, sends the task there first.
   *
   * @return the project the task was sent to, or null
   */
  private Long followPendingMove(TaskDto task) {
    // The move row gives the target project in its third column and the fallback user in its
    // second. Nothing happens without a record or unless the pending flag is exactly TRUE.
    RequestEntity record = requestDAO.find(task.getId());
    Object[] move = record == null ? null : workFlowDAO.findMoveState(record.getWorkFlowId());
    if (move == null || !Boolean.TRUE.equals(move[4])) {
      return null;
    }
    long projectId = (Long) move[2];
    // A task already in the target, or a target that can no longer be read, is left where it is.
    if (projectIdOf(task) == projectId || findProject(projectId) == null) {
      return null;
    }
    sendToProject(task, projectId, (String) move[1]);
    return projectId;
  }

  /**
   * Saves the task in the project's column of the same name, else its first one, after removing it from the labels of
   * its former project, as the current user, else as the given one.
   */
  private void sendToProject(TaskDto task, long projectId, String username) {
    // The column is resolved before any change, so a project without columns throws
    // IllegalStateException with the task untouched.
    StatusDto status = task.getStatus();
    StatusDto column = status == null || status.getName() == null ? null : findColumn(projectId, status.getName());
    if (column == null) {
      column = statusService.getDefaultStatus(projectId);
    }
    if (column == null) {
      throw new IllegalStateException("processes.project.noColumn");
    }
    long formerId = projectIdOf(task);
    // A task with no former project has no labels to drop.
    if (formerId > 0) {
      // The current conversation's identity is preferred, and the given user name is used only
      // when there is none.
      ConversationState state = ConversationState.getCurrent();
      org.welvelix.services.security.Identity user = state != null && state.getIdentity() != null
          ? state.getIdentity()
          : userACL.getUserIdentity(username);
      for (LabelDto label : labelService.findLabelsByTask(task, formerId, user, 0, 0)) {
        labelService.removeTaskFromLabel(task, label.getId());
      }
    }
    // The task service maps the column by its id
    StatusDto moved = new StatusDto();
    // Only the column's id and name are carried over to the task.
    moved.setId(column.getId());
    moved.setName(column.getName());
    task.setStatus(moved);
    taskService.updateTask(task);
  }

  private static long projectIdOf(TaskDto task) {
    // 0 stands for no status or no project, so it never equals a positive project id.
    return task.getStatus() == null || task.getStatus().getProject() == null ? 0 : task.getStatus().getProject().getId();
  }

  /**
   * Returns Void so it can be the body of an inTransaction lambda.
   */
  private Void deleteRecord(long taskId) {
    RequestEntity record = requestDAO.find(taskId);
    if (record != null) {
      requestDAO.delete(record);
    }
    return null;
  }

  /** The process with its labels, its project's managers and participators, and the user's permissions. */
  private WorkFlow toWorkFlow(WorkFlowEntity entity, Long userId) {
    // Managers always come from the project. Participators come from the project only when the row
    // stores none. A project that cannot be read leaves both as mapped from the row.
    WorkFlow workFlow = ProcessesMapper.toWorkFlow(entity);
    workFlow.setLabels(projectLabels(entity));
    ProjectDto project = findProject(entity.getProjectId());
    if (project != null) {
      workFlow.setManager(project.getManager());
      if (workFlow.getParticipator() == null || workFlow.getParticipator().isEmpty()) {
        workFlow.setParticipator(project.getParticipator());
      }
    }
    if (userId != null) {
      workFlow.setAcl(permission(workFlow, userId));
    }
    return workFlow;
  }

  /** The stored labels still in the process project, by id. */
  private List<WorkFlowLabel> projectLabels(WorkFlowEntity entity) {
    List<WorkFlowLabel> labels = new ArrayList<>();
    // A TreeSet visits the ids in ascending order. Labels that cannot be read or belong to another
    // project are dropped; for example, stored {9, 4}, with 9 from another project, gives only
    // label 4.
    for (Long labelId : entity.getLabelIds() == null ? Set.<Long> of() : new TreeSet<>(entity.getLabelIds())) {
      LabelDto label = findLabel(labelId);
      if (label != null && label.getProject() != null && label.getProject().getId() == entity.getProjectId()) {
        labels.add(new WorkFlowLabel(labelId, label.getName()));
      }
    }
    return labels;
  }

  /**
   * An administrator of the processes may do everything; the managers of the process project manage it; its
   * participators see it and, while it is enabled, send requests.
   */
  private ProcessPermission permission(WorkFlow workFlow, long userId) {
    // An unknown or disabled identity, or one without a user identity, gets the no-argument
    // permission.
    Identity identity = identityManager.getIdentity(userId);
    org.welvelix.services.security.Identity user = identity == null || !identity.isEnable()
        ? null
        : userACL.getUserIdentity(identity.getRemoteId());
    if (user == null) {
      return new ProcessPermission();
    }
    // Managers count as participants. The last argument is true only while the process is enabled.
    boolean manager = user.isMemberOf(ProcessesServiceImpl.ADMIN_GROUP) || matches(user, workFlow.getManager());
    boolean participant = manager || matches(user, workFlow.getParticipator());
    return new ProcessPermission(participant, manager, manager, participant && workFlow.isEnabled());
  }

  /** Whether the user is one of the entries: "role:groupId" ("*" for any role) or a user name. */
  private static boolean matches(org.welvelix.services.security.Identity user, Set<String> entries) {
    if (entries == null) {
      return false;
    }
    for (String entry : entries) {
      // Split at the first colon. An entry without one is compared with the user id; for example,
      // "manager:/spaces/x" asks for role "manager" in group "/spaces/x".
      int colon = entry.indexOf(':');
      if (colon < 0 ? entry.equals(user.getUserId())
                    : user.isMemberOf(entry.substring(colon + 1), entry.substring(0, colon))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each label must be readable, or IllegalArgumentException is thrown. Repeated ids collapse into
   * one.
   */
  private Set<Long> labelIds(List<WorkFlowLabel> labels) {
    Set<Long> ids = new HashSet<>();
    for (WorkFlowLabel label : labels) {
      if (findLabel(label.getId()) == null) {
        throw new IllegalArgumentException(ProcessesServiceImpl.LABEL_NOT_IN_PROJECT);
      }
      ids.add(label.getId());
    }
    return ids;
  }

  private LabelDto findLabel(long labelId) {
    // Ids of 0 or less are never queried. Read failures are logged at debug level and treated as a
    // missing label.
    if (labelId <= 0) {
      return null;
    }
    try {
      return labelService.getLabel(labelId);
    } catch (RuntimeException e) {
      LOG.debug("Label {} can't be read", labelId, e);
      return null;
    }
  }

  /** The stored set made exactly the wanted ids (none for null). */
  private static Set<Long> replace(Set<Long> stored, Collection<Long> wanted) {
    // The stored set is changed in place and returned rather than replaced. For example, stored
    // {1, 2, 3} with wanted [2, 4] becomes {2, 4}, and null wanted empties it.
    Set<Long> ids = stored == null ? new HashSet<>() : stored;
    Set<Long> kept = wanted == null ? Set.of() : new HashSet<>(wanted);
    ids.retainAll(kept);
    ids.addAll(kept);
    return ids;
  }

  private Work writeDraft(Work draft, long userId, boolean wholeRow) {
    // Id 0 means a new row. Any other id must exist, or EntityNotFoundException is thrown.
    WorkEntity entity = draft.getId() == 0 ? new WorkEntity() : workDraftDAO.find(draft.getId());
    if (entity == null) {
      throw new jakarta.persistence.EntityNotFoundException("processes.draft.notFound");
    }
    entity.setTitle(draft.getTitle());
    entity.setDescription(draft.getDescription());
    entity.setModifiedDate(new Date());
    // Row-only saves always store a draft. Whole-row saves store one unless the model says FALSE
    // explicitly, so a null flag still gives true.
    entity.setDraft(!wholeRow || !Boolean.FALSE.equals(draft.getIsDraft()));
    // New rows get the saving user as creator, the same instant as creation date, and the model's
    // process id.
    if (entity.getId() == null) {
      entity.setCreatorId(userId);
      entity.setCreatedDate(entity.getModifiedDate());
      entity.setWorkFlowId(workFlowIdOf(draft));
    }
    // On whole-row saves, the model's creator and process id replace the row's only when positive,
    // and its creation date only when non-null.
    if (wholeRow) {
      entity.setCreatorId(draft.getCreatorId() > 0 ? draft.getCreatorId() : entity.getCreatorId());
      entity.setCreatedDate(Objects.requireNonNullElse(draft.getCreatedDate(), entity.getCreatedDate()));
      entity.setWorkFlowId(workFlowIdOf(draft) > 0 ? workFlowIdOf(draft) : entity.getWorkFlowId());
    }
    // The saved row is mapped back with its process and its current attachments.
    return toDraft(entity.getId() == null ? workDraftDAO.create(entity) : workDraftDAO.update(entity));
  }

  private Work toDraft(WorkEntity entity) {
    Work draft = ProcessesMapper.toDraft(entity, basicWorkFlow(entity.getWorkFlowId()));
    draft.setAttachments(processesAttachmentService.getDraftAttachments(entity.getId()));
    return draft;
  }

  private Work toWork(TaskDto task) {
    RequestEntity record = requestDAO.find(task.getId());
    // A task without a record maps without a process.
    return ProcessesMapper.toWork(task, record, record == null ? null : basicWorkFlow(record.getWorkFlowId()));
  }

  private WorkFlow basicWorkFlow(Long workFlowId) {
    // A null id or a missing row gives null, the latter through the mapper's null handling.
    return workFlowId == null ? null : ProcessesMapper.toWorkFlow(workFlowDAO.find(workFlowId));
  }

  /** The user's own request tasks of the filter. */
  private TaskQuery myRequests(long userId, WorkFilter filter) {
    // An unknown user stops the search with IllegalArgumentException, because the query filters on
    // the owner's remote id.
    Identity owner = identityManager.getIdentity(String.valueOf(userId));
    if (owner == null) {
      throw new IllegalArgumentException("processes.user.notFound");
    }
    TaskQuery query = new TaskQuery();
    query.addCondition(new PredicateCondition((cb, q, root) -> RequestDAO.isRequest(cb,
                                                                                     q,
                                                                                     root.<Long> get("id"),
                                                                                     filter.getArchived())));
    query.addCondition(new SingleCondition<>(SingleCondition.EQ, "createdBy", owner.getRemoteId()));
    addCompleted(query, filter.getCompleted());
    // The status filter compares the column name exactly, unlike findColumn's trimmed,
    // case-insensitive match.
    if (filter.getStatus() != null) {
      query.addCondition(new SingleCondition<>(SingleCondition.EQ, "status.name", filter.getStatus()));
    }
    return query;
  }

  /** The request tasks of the processes, completed or not when asked. */
  private static TaskQuery requestsOf(List<Long> workFlowIds, Boolean completed) {
    TaskQuery query = new TaskQuery();
    query.addCondition(new PredicateCondition((cb, q, root) -> RequestDAO.requestOf(cb,
                                                                                     q,
                                                                                     root.<Long> get("id"),
                                                                                     workFlowIds)));
    addCompleted(query, completed);
    return query;
  }

  private static void addCompleted(TaskQuery query, Boolean completed) {
    // A null completion adds no condition, so both completed and open tasks match.
    if (completed != null) {
      query.addCondition(new SingleCondition<>(completed ? SingleCondition.IS_TRUE : SingleCondition.IS_FALSE,
                                               "completed",
                                               null));
    }
  }

  /** The project's column of that name (trimmed, in any case), the lowest id first; null when none. */
  private StatusDto findColumn(long projectId, String name) {
    // Callers pass a non-null name, since it is trimmed. When several columns match, the lowest id
    // wins; for example, " IN PROGRESS " matches a column named "In progress".
    return statusService.getStatuses(projectId)
                        .stream()
                        .filter(column -> column.getName() != null && column.getName().trim().equalsIgnoreCase(name.trim()))
                        .min(Comparator.comparing(StatusDto::getId))
                        .orElse(null);
  }

  private TaskDto findTask(long taskId) {
    // A task the task service cannot find gives null rather than an exception.
    try {
      return taskService.getTask(taskId);
    } catch (EntityNotFoundException e) {
      return null;
    }
  }

  private ProjectDto findProject(long projectId) {
    try {
      // Ids of 0 or less give null without calling the project service.
      return projectId <= 0 ? null : projectService.getProject(projectId);
    } catch (EntityNotFoundException e) {
      return null;
    }
  }

  private void broadcast(String event, Object source, Object data) {
    try {
      // Every exception from a listener is logged as a warning and swallowed, so the caller's work
      // stands.
      listenerService.broadcast(event, source, data);
    } catch (Exception e) {
      LOG.warn("The event {} couldn't be broadcast", event, e);
    }
  }
}
