package org.welvelix.processes.notification.plugin;

import java.util.List;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;

/**
 * A notification of a request to the members of the space of its process, but the user who acted; the arguments of
 * the context become its owner parameters.
 */
public abstract class RequestNotificationPlugin extends BaseNotificationPlugin {

  /** The argument naming the user who acted. */
  protected abstract ArgumentLiteral<String> getActor();

  @Override
  public boolean isValid(NotificationContext ctx) {
    return ctx.value(NotificationArguments.REQUEST_ID) != null && ctx.value(NotificationArguments.PROJECT_ID) != null;
  }

  @Override
  protected NotificationInfo makeNotification(NotificationContext ctx) {
    NotificationInfo notification = NotificationInfo.instance().to(getReceivers(ctx));
    for (ArgumentLiteral<String> argument : NotificationArguments.ALL) {
      if (ctx.value(argument) != null) {
        notification.with(argument.getKey(), ctx.value(argument));
      }
    }
    return notification;
  }

  protected List<String> getReceivers(NotificationContext ctx) {
    return NotificationUtils.getReceivers(ctx.value(NotificationArguments.WORKFLOW_ID),
                                          Long.parseLong(ctx.value(NotificationArguments.PROJECT_ID)),
                                          ctx.value(getActor()),
                                          false);
  }
}
