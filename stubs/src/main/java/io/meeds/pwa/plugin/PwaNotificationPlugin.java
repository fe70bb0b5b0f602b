// Stand-in for the platform's web-push plugin contract: the push message of a notification, in the receiver's locale.
package io.meeds.pwa.plugin;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.services.resources.LocaleConfig;

import io.meeds.pwa.model.PwaNotificationMessage;

public interface PwaNotificationPlugin {

  /** The id of the notification plugin whose notifications this one pushes. */
  String getId();

  PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig);
}
