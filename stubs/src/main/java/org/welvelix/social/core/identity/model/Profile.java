// Stand-in for the social profile of an identity: named properties.
package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

public class Profile {

  public static final String        FULL_NAME  = "fullName";

  public static final String        FIRST_NAME = "firstName";

  private final Identity            identity;

  private final Map<String, Object> properties = new HashMap<>();

  private String                    url;

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public String getFullName() {
    return (String) getProperty(FULL_NAME);
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
