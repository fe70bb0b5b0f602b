// Stand-in for the platform's logger interface.
package org.welvelix.services.log;

public interface Log {

  void debug(String format, Object... args);

  void info(String format, Object... args);

  void warn(String format, Object... args);

  void error(String format, Object... args);
}
