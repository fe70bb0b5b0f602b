// Stand-in for the platform's typed key of a notification context argument.
package org.welvelix.commons.api.notification.model;

public class ArgumentLiteral<T> {

  private final Class<T> type;

  private final String   key;

  public ArgumentLiteral(Class<T> type, String key) {
    this.type = type;
    this.key = key;
  }

  public Class<T> getType() {
    return type;
  }

  public String getKey() {
    return key;
  }
}
