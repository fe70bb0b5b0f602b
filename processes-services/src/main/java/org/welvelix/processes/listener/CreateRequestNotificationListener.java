/*
 * Builds and sends the notification for a newly created request. onEvent passes the result of
 * buildContext to NotificationUtils.send under the create plugin's id. buildContext takes the
 * request from the event's source and the project from the event's data. It fills in the request's
 * id, title, description, creator and link plus the project id, then
 * NotificationUtils.appendProcess adds the process. The process id comes from the request model
 * itself, with no lookup in ProcessesService.
 */
package org.welvelix.processes.listener;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.NotificationContextImpl;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.notification.plugin.CreateRequestPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.utils.MentionUtils;
import org.welvelix.task.dto.ProjectDto;

/** Notifies a created request (the event's source) of a project (its data), naming the request's process. */
public class CreateRequestNotificationListener extends Listener<Work, ProjectDto> {

  private final ProcessesService processesService;

  public CreateRequestNotificationListener(ProcessesService processesService) {
    this.processesService = processesService;
  }

  @Override
  public void onEvent(Event<Work, ProjectDto> event) {
    NotificationUtils.send(CreateRequestPlugin.ID, buildContext(event));
  }

  NotificationContext buildContext(Event<Work, ProjectDto> event) {
    Work request = event.getSource();
    // The event data must carry the project, because its id and name are read below with no null
    // check.
    ProjectDto project = event.getData();
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.append(NotificationArguments.REQUEST_ID, String.valueOf(request.getId()));
    ctx.append(NotificationArguments.REQUEST_TITLE, request.getTitle());
    // A null description stays null, and any other description goes through
    // MentionUtils.substituteUsernames with the default portal.
    ctx.append(NotificationArguments.REQUEST_DESCRIPTION,
               request.getDescription() == null ? null
                                                : MentionUtils.substituteUsernames(NotificationUtils.getDefaultPortal(),
                                                                                   request.getDescription()));
    ctx.append(NotificationArguments.REQUEST_CREATOR, request.getCreatedBy());
    ctx.append(NotificationArguments.REQUEST_URL, NotificationUtils.getRequestLink(request.getId()));
    ctx.append(NotificationArguments.PROJECT_ID, String.valueOf(project.getId()));
    // Only a positive process id is passed on, and 0 or a negative id becomes null, leaving
    // appendProcess only the project name. For example, 7 stays 7 and 0 becomes null.
    NotificationUtils.appendProcess(ctx, processesService, request.getWorkFlowId() > 0 ? request.getWorkFlowId() : null,
                                    project.getName());
    return ctx;
  }
}
