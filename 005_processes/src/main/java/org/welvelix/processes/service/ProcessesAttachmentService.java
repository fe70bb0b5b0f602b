package org.welvelix.processes.service;

import java.util.List;

import org.welvelix.services.attachments.model.Attachment;

/** The files attached to the processes and their requests. */
public interface ProcessesAttachmentService {

  /** @return the documents a requester fills for the process */
  List<Attachment> getProcessDocuments(long userId, long workFlowId);

  /** @return the attachments of a process chosen among the given ones */
  List<Attachment> selectProcessAttachments(long userId, long workFlowId, long projectId, Attachment... attachments);

}
