package org.welvelix.processes.service;

import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;

/** The processes, their requests and drafts. */
public interface ProcessesService {

  /**
   * @param workFlowId id of the process
   * @param userIdentityId identity id of the reader, null for a system read
   * @return the process, or null when it doesn't exist
   * @throws IllegalAccessException when the reader may not see it
   */
  WorkFlow getWorkFlow(long workFlowId, Long userIdentityId) throws IllegalAccessException;

  /** @return the request or draft with that id, or null */
  Work getWorkById(long id);

  /** @return the process whose requests are tasks of that project, or null */
  WorkFlow getWorkFlowByProjectId(long projectId);

}
