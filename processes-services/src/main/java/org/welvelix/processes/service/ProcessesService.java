package org.welvelix.processes.service;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.model.EligibleProjects;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.services.attachments.model.Attachment;

/** The processes, their requests and drafts. */
public interface ProcessesService {

  /**
   * @param workFlowId id of the process
   * @param userIdentityId identity id of the reader, null for a system read
   * @return the process, or null when it doesn't exist
   * @throws IllegalAccessException when the reader may not see it
   */
  WorkFlow getWorkFlow(long workFlowId, Long userIdentityId) throws IllegalAccessException;

  /** @return the request (a task with a request record) with that id, or null; see getWorkDraft for a draft */
  Work getWorkById(long id);

  /** @return the process whose requests are tasks of that project, or null */
  WorkFlow getWorkFlowByProjectId(long projectId);

  /** @return the process a request task was created for, as recorded with the request; null when not a request */
  Long getRequestWorkFlowId(long taskId);

  /** A request task was checked: the request is completed. Does nothing for a task that is no request. */
  void requestTaskCompleted(long taskId);

  /** A completed request task was unchecked: the request is reopened. Does nothing for a task that is no request. */
  void requestTaskReopened(long taskId);

  /** The processes of the filter (and of its category with the subcategories) that the user sees. */
  List<WorkFlow> getWorkFlows(ProcessesFilter filter, int offset, int limit, long userId) throws IllegalAccessException;

  WorkFlow createWorkFlow(WorkFlow workFlow, long userId) throws IllegalAccessException;

  WorkFlow updateWorkFlow(WorkFlow workFlow, long userId) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * The projects of a space that a new process may reuse, with the processes they feed, for an administrator or a
   * manager of the space.
   *
   * @param limit 0 for all
   * @return the page, with the count of all the eligible projects
   */
  EligibleProjects listEligibleProjects(String spaceId, int offset, int limit, long userId) throws IllegalAccessException,
                                                                                            ObjectNotFoundException;

  /** The labels of a project eligible in a space, by name, for an administrator or a manager of the space. */
  List<WorkFlowLabel> listProjectLabels(String spaceId, long projectId, long userId) throws IllegalAccessException,
                                                                                     ObjectNotFoundException;

  /** @return the id of the space managing the process, its own or else its project's, null for none */
  Long getManagingSpaceId(long workFlowId);

  void deleteWorkflowById(long workFlowId, long userId) throws IllegalAccessException, ObjectNotFoundException;

  /** Deletes a process for the platform, with no permission check. */
  void deleteWorkflowById(long workFlowId);

  /** The forms bound to a process, for its editor. */
  List<Long> getProcessFormIds(long workFlowId, long userId) throws IllegalAccessException, ObjectNotFoundException;

  List<Long> getRequesterFormIds(long workFlowId);

  /** The documents a requester fills for a process. */
  List<Attachment> getDocumentsToFill(long workFlowId, long userId) throws ObjectNotFoundException;

  /** The categories a user may filter the processes by. */
  List<Long> getCategoryIds(long userId) throws IllegalAccessException;

  /** The category ids of each process. */
  Map<Long, List<Long>> getCategoryIds(List<Long> workFlowIds);

  Work createWorkDraft(Work draft, long userId) throws IllegalAccessException, ObjectNotFoundException;

  Work updateWorkDraft(Work draft, long userId) throws IllegalAccessException, ObjectNotFoundException;

  Work getWorkDraft(long draftId, long userId) throws IllegalAccessException, ObjectNotFoundException;

  void deleteWorkDraftById(long draftId, long userId) throws IllegalAccessException, ObjectNotFoundException;

  /** Deletes a draft for the platform, with no owner check. */
  void deleteWorkDraftById(long draftId);

  /** Submits a request, from its draft when it names one. */
  Work createWork(Work request, long userId) throws IllegalAccessException, ObjectNotFoundException;

  Work createWork(Work request, long userId, Work sent) throws IllegalAccessException, ObjectNotFoundException;

  /** The requests of a user. */
  List<Work> getWorks(long userId, WorkFilter filter, int offset, int limit) throws Exception;

  /** Archives all the user's finished requests; @return how many were archived */
  int archiveFinishedWorks(long userId) throws Exception;

  /** Archives (checked) or unarchives a request of the user. */
  Work archiveWork(long id, boolean checked, long userId) throws IllegalAccessException, ObjectNotFoundException;

  /** Completes or reopens the task of a request. */
  Work updateWorkCompleted(Long taskId, boolean completed) throws Exception;

  /** Completes or reopens the task of a request for an editor of its process. */
  Work updateWorkCompleted(Long taskId, boolean completed, long userId) throws Exception;

  /**
   * Cancels a pending request for its requester: it is closed as canceled (completed and canceled).
   *
   * @return the canceled request
   * @throws ObjectNotFoundException when no request has that id
   * @throws IllegalAccessException when the user isn't its requester
   * @throws IllegalStateException when it is closed already
   */
  Work cancelWork(long workId, long userIdentityId) throws IllegalAccessException, ObjectNotFoundException;

  /** The pending requests awaiting the user's approval (those of the processes the user manages), most recent first. */
  List<Work> getPendingApprovals(long userIdentityId, int offset, int limit);

  void addRequestValuesPlugin(RequestValuesPlugin plugin);

  void removeRequestValuesPlugin(RequestValuesPlugin plugin);

  RequestValuesPlugin getRequestValuesPlugin();

}
