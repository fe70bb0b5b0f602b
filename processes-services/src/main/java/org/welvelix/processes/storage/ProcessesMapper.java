/*
 * Static conversions between stored rows, task DTOs and the process and request models.
 * `toWorkFlow` and `copy` go from a process row to its model and back. `toDraft` builds a request
 * model from a draft row. `toWork` builds one from a task and its request record. `workFlowIdOf`
 * finds the process id of a request or draft. Missing Long ids become 0 throughout.
 */
package org.welvelix.processes.storage;

import java.util.HashSet;
import java.util.List;

import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;

/** Turns the stored rows and the request tasks into models, and a process model into its row. */
public final class ProcessesMapper {

  /**
   * Only static methods are offered, so no instance is ever built.
   */
  private ProcessesMapper() {
  }

  /** The process of a row, without its labels, managers or permissions. */
  public static WorkFlow toWorkFlow(WorkFlowEntity entity) {
    // A null row gives a null model, which lets callers map a row lookup that found nothing
    // without checking it first.
    if (entity == null) {
      return null;
    }
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(entity.getId());
    workFlow.setTitle(entity.getTitle());
    workFlow.setDescription(entity.getDescription());
    workFlow.setSummary(entity.getSummary());
    workFlow.setEnabled(entity.isEnabled());
    workFlow.setCreatorId(valueOf(entity.getCreatorId()));
    workFlow.setModifierId(valueOf(entity.getModifierId()));
    workFlow.setCreatedDate(entity.getCreatedDate());
    workFlow.setModifiedDate(entity.getModifiedDate());
    workFlow.setProjectId(entity.getProjectId());
    // The row keeps the space id as a Long and the model keeps it as a String, and null stays null
    // in both directions.
    workFlow.setSpaceId(entity.getSpaceId() == null ? null : String.valueOf(entity.getSpaceId()));
    if (entity.getParticipator() != null) {
      workFlow.setParticipator(new HashSet<>(entity.getParticipator()));
    }
    // The ids come out ascending, and as an empty list when the row has none; for example, stored
    // {5, 2} gives [2, 5].
    workFlow.setRequesterFormIds(entity.getRequesterFormIds() == null
        ? List.of()
        : entity.getRequesterFormIds().stream().sorted().toList());
    return workFlow;
  }

  /** Copies what a process model states onto its row; null participators keep the stored ones. */
  public static void copy(WorkFlow workFlow, WorkFlowEntity entity) {
    entity.setTitle(workFlow.getTitle());
    entity.setDescription(workFlow.getDescription());
    entity.setSummary(workFlow.getSummary());
    entity.setEnabled(workFlow.isEnabled());
    entity.setProjectId(workFlow.getProjectId());
    String spaceId = workFlow.getSpaceId();
    // A null or blank space id clears the row's space, while any other text must parse as a Long,
    // or Long.valueOf throws NumberFormatException.
    entity.setSpaceId(spaceId == null || spaceId.isBlank() ? null : Long.valueOf(spaceId));
    if (workFlow.getParticipator() != null) {
      entity.setParticipator(new HashSet<>(workFlow.getParticipator()));
    }
  }

  /**
   * Builds a draft model from the draft row and the already built process.
   */
  public static Work toDraft(WorkEntity entity, WorkFlow workFlow) {
    Work draft = new Work(entity.getId(),
                          entity.getTitle(),
                          entity.getDescription(),
                          valueOf(entity.getCreatorId()),
                          entity.getCreatedDate(),
                          entity.getModifiedDate(),
                          null,
                          entity.isDraft(),
                          workFlow);
    // The process id is set separately, as 0 when the row has none.
    draft.setWorkFlowId(valueOf(entity.getWorkFlowId()));
    return draft;
  }

  /** The request of a task, with the state its record holds when it has one. */
  public static Work toWork(TaskDto task, RequestEntity record, WorkFlow workFlow) {
    // The model's id and task id are both the task id, since a request is identified by its task.
    Work work = new Work();
    work.setId(task.getId());
    work.setTaskId(task.getId());
    work.setTitle(task.getTitle());
    work.setDescription(task.getDescription());
    work.setCreatedBy(task.getCreatedBy());
    work.setCreatedDate(task.getCreatedTime());
    // A task-based request is never a draft, whatever else it holds.
    work.setIsDraft(false);
    work.setCompleted(task.isCompleted());
    StatusDto status = task.getStatus();
    // Without a status, the model gets neither a status name nor a project id.
    if (status != null) {
      work.setStatus(status.getName());
      if (status.getProject() != null) {
        work.setProjectId(status.getProject().getId());
      }
    }
    // Without a record, the process id, creator, canceled and archived flags keep the model's
    // defaults.
    if (record != null) {
      work.setWorkFlowId(valueOf(record.getWorkFlowId()));
      work.setCreatorId(valueOf(record.getCreatorId()));
      work.setCanceled(record.isCanceledRequest());
      work.setArchived(record.isArchivedRequest());
    }
    work.setWorkFlow(workFlow);
    return work;
  }

  /** The id of the process a request or draft is for, 0 for none. */
  public static long workFlowIdOf(Work work) {
    // The attached process wins over the stored id; for example, with no attached process and a
    // stored id of 7, the result is 7.
    return work.getWorkFlow() != null ? work.getWorkFlow().getId() : work.getWorkFlowId();
  }

  /**
   * Unboxing null would throw, so a missing id maps to 0.
   */
  private static long valueOf(Long value) {
    return value == null ? 0 : value;
  }
}
