/*
 * Turns a request event into one analytics statistic under module "processes" and sub-module
 * "request". The constructor reads the operation once from the init params. onEvent looks up the
 * process, first by the request's own positive process id and then by the project in the event
 * data. When a process is found, its id and title are added before the statistic goes to
 * AnalyticsUtils.
 */
package org.welvelix.processes.listener;

import org.welvelix.container.xml.InitParams;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.task.dto.ProjectDto;

import io.meeds.analytics.model.StatisticData;
import io.meeds.analytics.utils.AnalyticsUtils;

/**
 * Records a statistic of a request event (the init-param "operation", such as "requestCreated"), naming the
 * request's process, else the process of its project.
 */
public class RequestAnalyticsListener extends Listener<Work, ProjectDto> {

  private final String           operation;

  private final ProcessesService processesService;

  public RequestAnalyticsListener(InitParams initParams, ProcessesService processesService) {
    // The operation is read only once, so every event this listener receives records the same
    // operation.
    this.operation = initParams.getValueParam("operation").getValue();
    this.processesService = processesService;
  }

  @Override
  public void onEvent(Event<Work, ProjectDto> event) throws Exception {
    Work request = event.getSource();
    // A process id of 0 or less skips this lookup. The project fallback runs only when no process
    // was found and the event carries a project, so an id of 0 with project 12 resolves through
    // project 12.
    WorkFlow workFlow = request.getWorkFlowId() > 0 ? processesService.getWorkFlow(request.getWorkFlowId(), null) : null;
    if (workFlow == null && event.getData() != null) {
      workFlow = processesService.getWorkFlowByProjectId(event.getData().getId());
    }
    StatisticData statistic = new StatisticData();
    statistic.setModule("processes");
    statistic.setSubModule("request");
    statistic.setOperation(operation);
    statistic.setUserId(request.getCreatorId());
    statistic.addParameter("requestId", request.getId());
    // Without a process, the statistic still records the user and the request id, just without
    // processID and processName.
    if (workFlow != null) {
      statistic.addParameter("processID", workFlow.getId());
      statistic.addParameter("processName", workFlow.getTitle());
    }
    AnalyticsUtils.addStatisticData(statistic);
  }
}
