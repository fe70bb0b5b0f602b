// Stand-in for the platform's logger factory: SLF4J-style "{}" messages written through java.util.logging.
package org.welvelix.services.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExoLogger implements Log {

  private final Logger logger;

  private ExoLogger(Logger logger) {
    this.logger = logger;
  }

  public static Log getLogger(Class<?> type) {
    return new ExoLogger(Logger.getLogger(type.getName()));
  }

  @Override
  public void debug(String format, Object... args) {
    log(Level.FINE, format, args);
  }

  @Override
  public void info(String format, Object... args) {
    log(Level.INFO, format, args);
  }

  @Override
  public void warn(String format, Object... args) {
    log(Level.WARNING, format, args);
  }

  @Override
  public void error(String format, Object... args) {
    log(Level.SEVERE, format, args);
  }

  /** Replaces each "{}" by the next argument; a trailing Throwable beyond the placeholders is logged as the cause. */
  private void log(Level level, String format, Object... args) {
    if (!logger.isLoggable(level)) {
      return;
    }
    StringBuilder message = new StringBuilder();
    int arg = 0;
    int from = 0;
    int at;
    String text = String.valueOf(format);
    while ((at = text.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
      message.append(text, from, at).append(args[arg++]);
      from = at + 2;
    }
    message.append(text.substring(from));
    Throwable cause = args != null && arg < args.length && args[args.length - 1] instanceof Throwable t ? t : null;
    logger.log(level, message.toString(), cause);
  }
}
