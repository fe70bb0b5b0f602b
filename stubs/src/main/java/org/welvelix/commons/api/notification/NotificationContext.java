// Stand-in for the platform's notification context: the arguments a listener gathers, then the notification made of
// them.
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;

public interface NotificationContext {

  <T> NotificationContext append(ArgumentLiteral<T> argument, Object value);

  /** The appended value, or null. */
  <T> T value(ArgumentLiteral<T> argument);

  NotificationInfo getNotificationInfo();

  NotificationContext setNotificationInfo(NotificationInfo notificationInfo);
}
