// Stand-in for the platform's notification plugin: makes the notification of an event's context, with its receivers.
package org.welvelix.commons.api.notification.plugin;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;

public abstract class BaseNotificationPlugin {

  public abstract String getId();

  /** Whether the context holds what the notification needs. */
  public abstract boolean isValid(NotificationContext ctx);

  protected abstract NotificationInfo makeNotification(NotificationContext ctx);

  public PluginKey getKey() {
    return PluginKey.key(getId());
  }

  /** The notification of the context, keyed by this plugin. */
  public NotificationInfo buildNotification(NotificationContext ctx) {
    return makeNotification(ctx).key(getKey());
  }
}
