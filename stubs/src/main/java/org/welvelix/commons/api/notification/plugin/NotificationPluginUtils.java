// Stand-in for the platform's notification helpers: a receiver's language is the platform's default one.
package org.welvelix.commons.api.notification.plugin;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.resources.LocaleConfigService;

public final class NotificationPluginUtils {

  private NotificationPluginUtils() {
  }

  /** The language tag the user reads notifications in. */
  public static String getLanguage(String userId) {
    return CommonsUtils.getService(LocaleConfigService.class).getDefaultLocaleConfig().getLocale().toLanguageTag();
  }
}
