// Stand-in for the content management's configuration: the JCR paths it knows by name.
package org.welvelix.services.cms;

import java.util.Map;

public class CmsConfigurationService {

  private final Map<String, String> jcrPaths;

  public CmsConfigurationService(Map<String, String> jcrPaths) {
    this.jcrPaths = Map.copyOf(jcrPaths);
  }

  /** The path configured under that name, or null. */
  public String getJcrPath(String name) {
    return jcrPaths.get(name);
  }
}
