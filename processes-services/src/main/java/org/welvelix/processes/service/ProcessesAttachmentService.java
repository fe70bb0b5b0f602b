package org.welvelix.processes.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.attachments.model.Attachment;

/** The documents attached to the processes, and the copies their request drafts get, kept in memory. */
public class ProcessesAttachmentService {

  private final Map<Long, List<Attachment>> processAttachments = new ConcurrentHashMap<>();

  private final Map<Long, List<Attachment>> draftAttachments   = new ConcurrentHashMap<>();

  /**
   * @param userId identity id of the reader; the caller has checked the reader's rights
   * @param workFlowId id of the process
   * @return the documents a requester of the process fills, empty when none
   */
  public List<Attachment> getProcessDocuments(long userId, long workFlowId) {
    return processAttachments.getOrDefault(workFlowId, List.of());
  }

  /**
   * Makes the given attachments the documents of a process: those left out are no longer attached.
   *
   * @param workFlowId id of the process
   * @param projectId the task project the process's requests are filed in
   * @param userId identity id of who selects them
   * @param attachments the documents, none to detach them all
   * @return the process's documents
   */
  public List<Attachment> selectProcessAttachments(long workFlowId, long projectId, long userId, Attachment... attachments) {
    List<Attachment> selected = attachments == null ? List.of() : List.of(attachments);
    processAttachments.put(workFlowId, selected);
    return selected;
  }

  /** Gives a new request draft a copy of its process's documents. */
  public void copyProcessAttachmentsToDraft(long workFlowId, long draftId) {
    draftAttachments.put(draftId, List.copyOf(processAttachments.getOrDefault(workFlowId, List.of())));
  }

  /** @return the documents of a request draft, empty when none */
  public List<Attachment> getDraftAttachments(long draftId) {
    return draftAttachments.getOrDefault(draftId, List.of());
  }

  /** Detaches the documents of a deleted request draft. */
  public void deleteDraftAttachments(long draftId) {
    draftAttachments.remove(draftId);
  }
}
