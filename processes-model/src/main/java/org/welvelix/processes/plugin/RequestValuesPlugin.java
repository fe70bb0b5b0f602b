package org.welvelix.processes.plugin;

import java.util.List;
import java.util.Map;

import org.welvelix.services.security.Identity;

/**
 * Extension that writes and checks the task field values a process request carries.
 */
public interface RequestValuesPlugin {

  /**
   * Checks values without writing them; requestId is a Long here, unlike in writeDraftValues, so
   * null can be passed.
   */
  public void checkRequestValues(long processId, Long requestId, Map<Long, Map<String, List<Object>>> values,
                                 Identity currentUser) throws IllegalAccessException;

  /**
   * Unlike checkRequestValues, this also takes the project the values are written into; a denied
   * right surfaces as IllegalAccessException.
   */
  public void writeRequestValues(long processId, Long requestId, long projectId,
                                 Map<Long, Map<String, List<Object>>> values,
                                 Identity currentUser) throws IllegalAccessException;

  /**
   * Persists process request draft values.
   *
   * @param processId id of the process that owns the request draft
   * @param requestId id of the draft being updated
   * @param values field values of the draft task
   * @param currentUser identity whose access rights are checked
   */
  public void writeDraftValues(long processId, long requestId, Map<Long, Map<String, List<Object>>> values,
                               Identity currentUser) throws IllegalAccessException;

  List<Long> getProcessFormIds(long processId);

  void checkProcessForm(Long formId, String fieldType, Long processId, Identity currentUser) throws IllegalAccessException;

  /**
   * Implementations without requester form support inherit the default below, which rejects every
   * call, even one with an empty formIds list, by throwing IllegalArgumentException.
   */
  void setProcessForm(long processId, Long formId, Identity currentUser) throws IllegalAccessException;

  /**
   * Checks the requester forms an editor may set on a process.
   *
   * @param workFlowId id of the process
   * @param projectId the requester form project
   * @param formIds requester form ids chosen in the editor
   * @param editor identity whose rights are checked
   */
  default void checkRequesterForms(Long workFlowId, long projectId, List<Long> formIds,
                                   Identity editor) throws IllegalAccessException {
    // Unsupported by default: reject any chosen requester form.
    throw new IllegalArgumentException("processes.workflow.formUnsupported");
  }

}
