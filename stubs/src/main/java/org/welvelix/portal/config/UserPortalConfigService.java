// Stand-in for the portal's site configuration: the name of the default site.
package org.welvelix.portal.config;

public class UserPortalConfigService {

  public static final String DEFAULT_PORTAL = "site";

  public String getDefaultPortal() {
    return DEFAULT_PORTAL;
  }
}
