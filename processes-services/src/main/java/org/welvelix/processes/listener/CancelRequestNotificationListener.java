/*
 * Builds and sends the notification for a canceled request when a task event fires. onEvent passes
 * the result of buildContext to NotificationUtils.send under the cancel plugin's id. buildContext
 * takes the project from the task's status and asks ProcessesService which process is recorded for
 * the task. It then fills in the request and project arguments and lets
 * NotificationUtils.appendProcess add the process, with the project name passed alongside.
 */
package org.welvelix.processes.listener;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.NotificationContextImpl;
import org.welvelix.processes.notification.plugin.CancelRequestPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.TaskDto;

/** Notifies a canceled request (the event's task), naming the process recorded for it, else its project. */
public class CancelRequestNotificationListener extends Listener<TaskDto, ProjectDto> {

  private final ProcessesService processesService;

  public CancelRequestNotificationListener(ProcessesService processesService) {
    this.processesService = processesService;
  }

  @Override
  public void onEvent(Event<TaskDto, ProjectDto> event) {
    NotificationUtils.send(CancelRequestPlugin.ID, buildContext(event));
  }

  /**
   * The task's status and that status's project must both be set, because both are dereferenced
   * here with no null check.
   */
  NotificationContext buildContext(Event<TaskDto, ProjectDto> event) {
    TaskDto task = event.getSource();
    ProjectDto project = task.getStatus().getProject();
    Long workFlowId = processesService.getRequestWorkFlowId(task.getId());
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.append(NotificationArguments.REQUEST_ID, String.valueOf(task.getId()));
    ctx.append(NotificationArguments.REQUEST_TITLE, task.getTitle());
    ctx.append(NotificationArguments.REQUEST_CREATOR, task.getCreatedBy());
    ctx.append(NotificationArguments.REQUEST_URL, NotificationUtils.getRequestLink(task.getId()));
    ctx.append(NotificationArguments.PROJECT_ID, String.valueOf(project.getId()));
    // A missing record (null) and a process id of 0 both become null, so appendProcess gets no
    // process id and only the project name. For example, 0 becomes null and 42 stays 42.
    NotificationUtils.appendProcess(ctx, processesService, workFlowId == null || workFlowId == 0 ? null : workFlowId,
                                    project.getName());
    return ctx;
  }
}
