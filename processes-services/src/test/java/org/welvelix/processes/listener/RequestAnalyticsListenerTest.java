/*
 * Drives RequestAnalyticsListener, configured for the requestCreated operation, with two
 * request-created events and captures the statistics it records by stubbing
 * AnalyticsUtils.addStatisticData. The first request names process 2 directly. The second has
 * process id 0 and must take the process returned for its project 159.
 */
package org.welvelix.processes.listener;

import io.meeds.analytics.model.StatisticData;
import io.meeds.analytics.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.task.dto.ProjectDto;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The request creation statistic names the process the request was created for.
 */
public class RequestAnalyticsListenerTest {

  /**
   * The request creation statistics carry the identifier and the title of the
   * process.
   * 
   * @throws Exception When the event cannot be handled
   */
  @Test
  public void aRequestsAnalyticsNameTheProcessItWasCreatedFor() throws Exception { // NOSONAR
    ProcessesService processesService = Mockito.mock(ProcessesService.class);
    Mockito.when(processesService.getWorkFlow(2L, null)).thenReturn(workFlow(2L, "editor B"));
    // Project 159's process has a different id and title from process 2, so the second event's
    // processID shows which path was taken.
    Mockito.when(processesService.getWorkFlowByProjectId(159L)).thenReturn(workFlow(1L, "editor A2"));

    InitParams params = new InitParams();
    ValueParam operation = new ValueParam();
    operation.setName("operation");
    operation.setValue("requestCreated");
    params.addParameter(operation);
    RequestAnalyticsListener listener = new RequestAnalyticsListener(params, processesService);

    ProjectDto project = new ProjectDto();
    project.setId(159L);
    List<StatisticData> recorded = new ArrayList<>();
    // While the static mock is open, each StatisticData passed to addStatisticData is appended to
    // recorded instead of being stored. The try block closes the mock after both events.
    try (MockedStatic<AnalyticsUtils> analytics = Mockito.mockStatic(AnalyticsUtils.class)) {
      analytics.when(() -> AnalyticsUtils.addStatisticData(ArgumentMatchers.any()))
               .thenAnswer(invocation -> recorded.add(invocation.getArgument(0)));
      listener.onEvent(new Event<>("exo.process.request.created", request(22014L, 2L), project));
      // a request without a process falls back to the process of its project
      listener.onEvent(new Event<>("exo.process.request.created", request(500L, 0L), project));
    }

    // Parameters are compared through String.valueOf so the check holds whether the id is stored
    // as a number or as a string.
    Assert.assertEquals("2", String.valueOf(recorded.get(0).getParameters().get("processID")));
    Assert.assertEquals("editor B", recorded.get(0).getParameters().get("processName"));
    // The second statistic carries 1, the id of project 159's process, rather than the request's
    // 0.
    Assert.assertEquals("1", String.valueOf(recorded.get(1).getParameters().get("processID")));
  }

  private static WorkFlow workFlow(long id, String title) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(id);
    workFlow.setTitle(title);
    return workFlow;
  }

  private static Work request(long id, long workFlowId) {
    Work work = new Work();
    work.setId(id);
    work.setWorkFlowId(workFlowId);
    work.setCreatorId(1L);
    work.setTitle("request " + id);
    return work;
  }
}
