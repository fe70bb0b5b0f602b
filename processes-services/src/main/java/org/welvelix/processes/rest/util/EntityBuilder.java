package org.welvelix.processes.rest.util;

import java.util.ArrayList;

import org.welvelix.processes.Utils.RequestFormValues;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.rest.model.WorkEntity;
import org.welvelix.processes.rest.model.WorkFlowEntity;
import org.welvelix.social.core.identity.model.Identity;

/** Turns the REST bodies into models. */
public final class EntityBuilder {

  private EntityBuilder() {
  }

  /** The process of the editor's body; the stated translations and forms as they are, null when not stated. */
  public static WorkFlow fromEntity(WorkFlowEntity entity) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(entity.getId());
    workFlow.setTitle(entity.getTitle());
    workFlow.setDescription(entity.getDescription());
    workFlow.setSummary(entity.getSummary());
    workFlow.setEnabled(entity.isEnabled());
    workFlow.setTitleTranslations(entity.getTitleTranslations());
    workFlow.setDescriptionTranslations(entity.getDescriptionTranslations());
    workFlow.setSummaryTranslations(entity.getSummaryTranslations());
    workFlow.setRequesterFormIds(entity.getRequesterFormIds() == null ? null : new ArrayList<>(entity.getRequesterFormIds()));
    return workFlow;
  }

  /**
   * The request of the body, created by the user when known; its form values are not read.
   *
   * @param creator social identity of the sender, null when unknown
   */
  public static Work toWork(Identity creator, WorkEntity entity) {
    Work work = new Work();
    work.setTitle(entity.getTitle());
    work.setWorkFlowId(entity.getWorkFlow() == null ? 0 : entity.getWorkFlow().getId());
    if (creator != null) {
      work.setCreatorId(Long.parseLong(creator.getId()));
      work.setCreatedBy(creator.getRemoteId());
    }
    return work;
  }

  /**
   * A new request of the body, with its form values.
   *
   * @throws IllegalArgumentException "processes.request.formValuesInvalid" for malformed form values
   */
  public static Work toNewWork(Identity creator, WorkEntity entity) {
    Work work = toWork(creator, entity);
    work.setFormValues(entity.getFormValues() == null ? null : RequestFormValues.parse(entity.getFormValues()));
    return work;
  }
}
