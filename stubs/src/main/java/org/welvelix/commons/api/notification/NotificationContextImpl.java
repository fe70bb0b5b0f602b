// Stand-in for the platform's notification context implementation: the arguments in memory.
package org.welvelix.commons.api.notification;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;

public final class NotificationContextImpl implements NotificationContext {

  private final Map<String, Object> arguments = new HashMap<>();

  private NotificationInfo          notificationInfo;

  private NotificationContextImpl() {
  }

  /** A new empty context. */
  public static NotificationContext cloneInstance() {
    return new NotificationContextImpl();
  }

  @Override
  public <T> NotificationContext append(ArgumentLiteral<T> argument, Object value) {
    arguments.put(argument.getKey(), value);
    return this;
  }

  @Override
  public <T> T value(ArgumentLiteral<T> argument) {
    return argument.getType().cast(arguments.get(argument.getKey()));
  }

  @Override
  public NotificationInfo getNotificationInfo() {
    return notificationInfo;
  }

  @Override
  public NotificationContext setNotificationInfo(NotificationInfo notificationInfo) {
    this.notificationInfo = notificationInfo;
    return this;
  }
}
