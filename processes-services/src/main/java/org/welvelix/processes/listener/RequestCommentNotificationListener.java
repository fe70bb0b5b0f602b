/*
 * Builds and sends the notification for a comment on a request. onEvent passes the result of
 * buildContext to NotificationUtils.send under the comment plugin's id. buildContext first asks
 * ProcessesService for the process recorded for the task and stops if there is none. It then fills
 * in the request, comment and project arguments and lets NotificationUtils.appendProcess add the
 * process alongside the project name.
 */
package org.welvelix.processes.listener;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.NotificationContextImpl;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.notification.plugin.RequestCommentPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.utils.MentionUtils;
import org.welvelix.task.dto.CommentDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.TaskDto;

/**
 * Notifies a comment (the event's data) on a request (its task), naming the process recorded for the request. A
 * comment on a task that is no request notifies nobody.
 */
public class RequestCommentNotificationListener extends Listener<TaskDto, CommentDto> {

  private final ProcessesService processesService;

  /** The kernel hands in the portal's ACL, which the notification doesn't read. */
  public RequestCommentNotificationListener(UserACL userACL, ProcessesService processesService) {
    this.processesService = processesService;
  }

  @Override
  public void onEvent(Event<TaskDto, CommentDto> event) {
    NotificationUtils.send(RequestCommentPlugin.ID, buildContext(event));
  }

  NotificationContext buildContext(Event<TaskDto, CommentDto> event) {
    TaskDto task = event.getSource();
    CommentDto comment = event.getData();
    // This lookup runs before any other read, so for a task with no recorded process neither the
    // project nor the comment is touched.
    Long workFlowId = processesService.getRequestWorkFlowId(task.getId());
    // A null result (no record) and 0 both count as no request, so buildContext returns null
    // instead of a context. A plain task without a record, for example, gives null.
    if (workFlowId == null || workFlowId == 0) {
      return null;
    }
    ProjectDto project = task.getStatus().getProject();
    NotificationContext ctx = NotificationContextImpl.cloneInstance();
    ctx.append(NotificationArguments.REQUEST_ID, String.valueOf(task.getId()));
    ctx.append(NotificationArguments.REQUEST_TITLE, task.getTitle());
    ctx.append(NotificationArguments.REQUEST_CREATOR, task.getCreatedBy());
    ctx.append(NotificationArguments.REQUEST_URL, NotificationUtils.getRequestLink(task.getId()));
    ctx.append(NotificationArguments.REQUEST_COMMENT_URL, NotificationUtils.getRequestCommentsLink(task.getId()));
    ctx.append(NotificationArguments.REQUEST_COMMENT_AUTHOR, comment.getAuthor());
    // The comment text goes to MentionUtils.substituteUsernames with no null check, unlike the
    // description in the create listener.
    ctx.append(NotificationArguments.REQUEST_COMMENT,
               MentionUtils.substituteUsernames(NotificationUtils.getDefaultPortal(), comment.getComment()));
    ctx.append(NotificationArguments.PROJECT_ID, String.valueOf(project.getId()));
    // At this point workFlowId is known to be non-null and non-zero, so it is passed on as is.
    NotificationUtils.appendProcess(ctx, processesService, workFlowId, project.getName());
    return ctx;
  }
}
