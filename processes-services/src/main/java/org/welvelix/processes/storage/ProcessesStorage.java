package org.welvelix.processes.storage;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.persistence.impl.EntityManagerHolder;
import org.welvelix.processes.constant.TaskMoveResult;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.processes.model.ProcessReference;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.ProjectMoveState;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.services.attachments.model.Attachment;

import jakarta.persistence.EntityTransaction;

/** Stores the processes, their requests (tasks with a request record) and the request drafts. */
public interface ProcessesStorage {

  /** @param userId the reader, null for no permission filter; @return the process or null */
  WorkFlow getWorkFlowById(long id, Long userId);

  WorkFlow getWorkFlowByProjectId(long projectId);

  List<WorkFlow> findWorkFlows(ProcessesFilter filter, long userId, int offset, int limit);

  /** The processes of the filter with the user's permissions on them, unpaged. */
  List<WorkFlow> findWorkFlowRights(ProcessesFilter filter, long userId);

  /** Inserts (id 0) or updates a process row with its labels and requester forms, in the caller's transaction. */
  WorkFlow saveWorkFlow(WorkFlow workFlow, long userId);

  /** Creates the task project of a new process in its space, with the initial columns. */
  WorkFlow createProject(WorkFlow workFlow);

  /** Deletes the rows of a process, its drafts and request records, in the caller's transaction or in its own. */
  ProcessDeletion deleteWorkflowById(long id);

  /** @return the requester form ids of a process, ascending */
  List<Long> getRequesterFormIds(long workFlowId);

  /** @return the processes of the space fed by each of the projects, by title */
  Map<Long, List<ProcessReference>> findProcessesOfProjects(List<Long> projectIds, long spaceId);

  /** Gives the attachments sent with a process to the saved process. */
  void linkWorkFlowAttachments(WorkFlow saved, WorkFlow sent, long userId);

  /** Flags the process for a background move of its request tasks to its project. */
  void requestProjectMove(long workFlowId, String requestedBy, long now);

  Work getWorkDraftById(long id);

  void deleteWorkDraftById(long id);

  /** Inserts (id 0) or updates a draft row, always as a draft. */
  Work saveWorkDraftRow(Work draft, long userId);

  Work saveWorkDraft(Work draft, long userId);

  /** @return the draft's copies of the process's attachments */
  List<Attachment> copyProcessAttachmentsToDraft(long draftId, WorkFlow workFlow, long userId);

  /** Creates the task of a request and its request record. */
  Work createRequest(Work request, long userId);

  /** Ends the creation of a request: the draft it was sent from goes, the request is announced. */
  Work completeRequest(Work created, Work sent, long userId);

  /** Undoes {@link #createRequest(Work, long)}. */
  void removeRequest(long taskId);

  /** Creates a request (id 0) or updates one. */
  Work saveWork(Work work, long userId);

  /** @return the request (a task with a request record) with that id, or null */
  Work getWorkById(long id);

  /** The user's own requests of the filter, newest first. */
  List<Work> getWorks(long userId, WorkFilter filter, int offset, int limit) throws Exception;

  /** The requests of the processes, completed or not when stated, the most recent (highest id) first. */
  List<Work> getRequests(List<Long> workFlowIds, Boolean completed, int offset, int limit);

  /** @return the process of each given task that is a request */
  Map<Long, Long> getRequestWorkFlowIds(List<Long> taskIds);

  Work updateWorkCompleted(long taskId, boolean completed) throws Exception;

  /** Writes the non-null request flags, then the task completion when given; returns the record. */
  RequestEntity saveRequestState(long taskId, Boolean canceled, Boolean archived, Boolean completed);

  /**
   * Clears the cancel mark a request kept after its task was reopened or completed by someone else, unless its own
   * cancellation is writing the task.
   *
   * @return whether a mark was cleared
   */
  boolean clearLeftoverCancel(long taskId);

  /** Announces a canceled request with its task and the task's project. */
  void broadcastRequestCanceled(long taskId);

  /** @return the processes whose project move is due at that time (epoch ms) and held by no live claim, by id */
  List<Long> findDueProjectMoves(long now);

  /** Claims the process's project move for the owner until leaseUntil, when it is due; @return whether it did */
  boolean claimProjectMove(long workFlowId, String owner, long now, long leaseUntil);

  /** @return whether the owner still holds the claim, now extended until leaseUntil */
  boolean renewProjectMove(long workFlowId, String owner, long leaseUntil);

  /** Gives up the owner's claim on the process's project move. */
  void releaseProjectMove(long workFlowId, String owner);

  /** @return the project move state of the process as stored now, or null without process */
  ProjectMoveState getProjectMoveState(long workFlowId);

  /** @return the task ids of the process's request records, ascending */
  List<Long> getRequestRecordIds(long workFlowId);

  /**
   * Sends a request task to the project, into the column of the same name, else the first one, after removing it
   * from the labels of its former project. A task that no longer exists loses its request record.
   */
  TaskMoveResult moveRequestTask(long taskId, long projectId);

  /** @return how many request tasks of the process are outside the project */
  int countRequestsOutsideProject(long workFlowId, long projectId);

  /**
   * Sets the attempts and the next attempt (epoch ms, null for none) of the owner's project move, unless a later move
   * was requested (seq) or the claim was lost; @return whether it did
   */
  boolean scheduleProjectMove(long workFlowId, long seq, String owner, int attempts, Long nextAttempt);

  /** Ends the owner's project move, no longer pending, unless a later move was requested; @return whether it did */
  boolean endProjectMove(long workFlowId, long seq, String owner);

  /**
   * Runs the work in the current thread's transaction, or in one of its own that a failure rolls back: what the
   * storage and its callers make one unit of.
   */
  static <T, E extends Exception> T inTransaction(TransactionWork<T, E> work) throws E {
    EntityTransaction transaction = EntityManagerHolder.get().getTransaction();
    boolean own = !transaction.isActive();
    if (own) {
      transaction.begin();
    }
    try {
      T result = work.run();
      if (own) {
        transaction.commit();
      }
      return result;
    } catch (Throwable e) { // NOSONAR rolled back and rethrown as is
      if (own && transaction.isActive()) {
        transaction.rollback();
      }
      throw e;
    }
  }

  /** Work on the database, which may throw a checked exception of its own. */
  @FunctionalInterface
  interface TransactionWork<T, E extends Exception> {
    T run() throws E;
  }
}
