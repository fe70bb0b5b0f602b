// Stand-in helper: reads the people and spaces the platform stand-in starts with (conf/platform/people.properties).
package org.welvelix.social.core.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class PeopleSeed {

  private static final Properties SEED = new Properties();

  static {
    try (InputStream input = PeopleSeed.class.getClassLoader().getResourceAsStream("conf/platform/people.properties")) {
      if (input != null) {
        SEED.load(input);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private PeopleSeed() {
  }

  public static String get(String key) {
    return SEED.getProperty(key);
  }

  /** A comma-separated value as a list, empty when absent. */
  public static List<String> list(String key) {
    String value = SEED.getProperty(key, "");
    return value.isBlank() ? List.of() : Arrays.stream(value.split(",")).map(String::trim).toList();
  }
}
