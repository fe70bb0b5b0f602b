package org.welvelix.processes.Utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The title of a request: '<process> - <yyyy/MM/dd> - <requester>', then ' - <title>' when one is given. */
public final class RequestTitle {

  public static final int                MAX_LENGTH = 250;

  private static final String            SEPARATOR  = " - ";

  private static final DateTimeFormatter DATE       = DateTimeFormatter.ofPattern("yyyy/MM/dd");

  private RequestTitle() {
  }

  /**
   * The title of at most {@link #MAX_LENGTH} characters: a too long process name is cut and the agent title dropped,
   * otherwise the agent title, made one line, is cut to the room left without splitting a character.
   */
  public static String of(String processName, LocalDate date, String requester, String agentTitle) {
    String name = processName == null ? "" : processName.trim();
    String suffix = SEPARATOR + DATE.format(date) + SEPARATOR + requester;
    if (name.length() + suffix.length() > MAX_LENGTH) {
      return name.substring(0, MAX_LENGTH - suffix.length()).stripTrailing() + suffix;
    }
    String base = name + suffix;
    String agent = oneLine(agentTitle);
    int room = MAX_LENGTH - base.length() - SEPARATOR.length();
    if (agent.isEmpty() || room <= 0) {
      return base;
    }
    if (agent.length() > room) {
      int cut = Character.isHighSurrogate(agent.charAt(room - 1)) ? room - 1 : room;
      agent = agent.substring(0, cut).stripTrailing();
    }
    return agent.isEmpty() ? base : base + SEPARATOR + agent;
  }

  /** Each control character and line or paragraph separator becomes one space; then trimmed. */
  private static String oneLine(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder line = new StringBuilder(text.length());
    text.chars()
        .forEach(c -> line.append(Character.isISOControl(c) || c == '\u2028' || c == '\u2029' ? ' ' : (char) c));
    return line.toString().trim();
  }
}
