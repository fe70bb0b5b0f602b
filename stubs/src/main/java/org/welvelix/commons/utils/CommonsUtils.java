// Stand-in for the platform's common helpers: services of the current container and the portal's domain.
package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainerContext;

public final class CommonsUtils {

  /** The system property naming the portal's address, as seen by the users. */
  public static final String DOMAIN_SETTING = "portal.domain.url";

  private CommonsUtils() {
  }

  /** The component of that type in the current container; null when there is none. */
  public static <T> T getService(Class<T> type) {
    return ExoContainerContext.getService(type);
  }

  public static String getCurrentDomain() {
    return System.getProperty(DOMAIN_SETTING, "http://localhost:8080");
  }
}
