package org.welvelix.processes.Utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/** The title of a request: "process - yyyy/MM/dd - requester", then " - " and the agent's title when one is given. */
public final class RequestTitle {

  public static final int                MAX_LENGTH = 250;

  private static final String            SEPARATOR  = " - ";

  private static final DateTimeFormatter DATE       = DateTimeFormatter.ofPattern("yyyy/MM/dd");

  private RequestTitle() {
  }

  /**
   * A single line of at most {@link #MAX_LENGTH} characters: a process name too long is cut and the agent's title
   * dropped; an agent's title too long is cut, on a whole character.
   */
  public static String of(String processName, LocalDate date, String requester, String agentTitle) {
    String suffix = SEPARATOR + DATE.format(date) + SEPARATOR + requester;
    String name = StringUtils.trimToEmpty(processName);
    if (name.length() + suffix.length() > MAX_LENGTH) {
      return StringUtils.stripEnd(name.substring(0, MAX_LENGTH - suffix.length()), null) + suffix;
    }
    String base = name + suffix;
    String agent = singleLine(agentTitle);
    int room = MAX_LENGTH - base.length() - SEPARATOR.length();
    if (room <= 0 || agent.isEmpty()) {
      return base;
    }
    if (agent.length() > room) {
      int cut = Character.isHighSurrogate(agent.charAt(room - 1)) ? room - 1 : room;
      agent = StringUtils.stripEnd(agent.substring(0, cut), null);
    }
    return agent.isEmpty() ? base : base + SEPARATOR + agent;
  }

  /** Each control character and line or paragraph separator becomes a space; then trimmed. */
  private static String singleLine(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder line = new StringBuilder(text.length());
    text.chars()
        .map(c -> Character.isISOControl(c) || c == '\u2028' || c == '\u2029' ? ' ' : c)
        .forEach(c -> line.append((char) c));
    return line.toString().trim();
  }
}
