package org.welvelix.processes.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

public class RequestTitleTest {

  /**
   * The date appears in the title as yyyy/MM/dd.
   */
  private static final LocalDate DATE      = LocalDate.of(2026, 10, 22);

  private static final String    BASE      = "Leave request - 2026/10/22 - Jean Martin";

  /**
   * The title is the process name, the date and the requester, followed by " - " and the agent
   * title when that is not blank.
   */
  @Test
  public void theFixedRuleThenTheAgentTitle() {
    assertEquals("Leave request - 2026/10/22 - Jean Martin",
                 RequestTitle.of("Leave request", DATE, "Jean Martin", null));
    // A blank agent title counts as none, and the process name is trimmed
    assertEquals("Leave request - 2026/10/22 - Jean Martin",
                 RequestTitle.of(" Leave request ", DATE, "Jean Martin", "  \n "));
    assertEquals("Leave request - 2026/10/22 - Jean Martin - Summer holidays",
                 RequestTitle.of("Leave request", DATE, "Jean Martin", "Summer holidays"));
    // A title is a single line: line breaks, tabs, control characters and
    // Unicode line separators become spaces
    assertEquals("Leave request - 2026/10/22 - Jean Martin - Summer  holidays",
                 RequestTitle.of("Leave request", DATE, "Jean Martin", "Summer\r\nholidays"));
    assertEquals("Leave request - 2026/10/22 - Jean Martin - Summer holidays - in July - again",
                 RequestTitle.of("Leave request", DATE, "Jean Martin", "Summer\u2028holidays\u0085-\u2029in July\u009f-\tagain"));
  }

  @Test
  public void aLongAgentTitleIsShortened() {
    // The fixed part is 40 characters, so with the 3-character separator the agent title has 250 -
    // 40 - 3 = 207 characters of room.
    String agent = "x".repeat(300);
    String title = RequestTitle.of("Leave request", DATE, "Jean Martin", agent);

    // A title never exceeds 250 characters.
    assertEquals(250, title.length());
    // Only the agent title is shortened, the fixed part stays whole
    assertEquals("Leave request - 2026/10/22 - Jean Martin - " + "x".repeat(250
        - "Leave request - 2026/10/22 - Jean Martin".length() - 3),
                 title);

    // An agent title that exactly fills the room is kept whole
    String fits = "y".repeat(250 - "Leave request - 2026/10/22 - Jean Martin".length() - 3);
    // Exactly 207 characters fill the room and are kept whole.
    assertEquals("Leave request - 2026/10/22 - Jean Martin - " + fits,
                 RequestTitle.of("Leave request", DATE, "Jean Martin", fits));

    // With no room left, the agent title is dropped
    String process = "p".repeat(247 - " - 2026/10/22 - Jean Martin".length());
    // The suffix " - 2026/10/22 - Jean Martin" is 27 characters, so the process name is 220. A
    // 247-character base leaves only the 3 characters of the separator, and the agent title is
    // dropped together with its separator.
    String base = process + " - 2026/10/22 - Jean Martin";
    assertEquals(247, base.length());
    assertEquals(base, RequestTitle.of(process, DATE, "Jean Martin", "Summer holidays"));
    // One character of room keeps one character of the agent title
    assertEquals(base.substring(1) + " - S",
                 RequestTitle.of(process.substring(1), DATE, "Jean Martin", "Summer holidays"));
    // A cut that would split a character keeps nothing of the agent title
    assertEquals(base.substring(1), RequestTitle.of(process.substring(1), DATE, "Jean Martin", "\uD83D\uDE00 Summer"));
  }

  @Test
  public void aCutKeepsWholeCharacters() {
    // The raw cut would land on the high surrogate of an emoji: it steps
    // back before the pair
    int room = 250 - "Leave request - 2026/10/22 - Jean Martin".length() - 3;
    // The high surrogate sits at the last position of the 207-character room, so the cut steps
    // back to 206 characters.
    String agent = "a".repeat(room - 1) + "\uD83D\uDE00b";
    String title = RequestTitle.of("Leave request", DATE, "Jean Martin", agent);

    assertEquals("Leave request - 2026/10/22 - Jean Martin - " + "a".repeat(room - 1), title);
    assertFalse(Character.isHighSurrogate(title.charAt(title.length() - 1)));

    // Trailing spaces left by the cut are dropped
    String spaced = "a".repeat(room - 2) + "  b";
    assertEquals("Leave request - 2026/10/22 - Jean Martin - " + "a".repeat(room - 2),
                 RequestTitle.of("Leave request", DATE, "Jean Martin", spaced));
  }

  @Test
  public void aLongProcessNameIsShortened() {
    // A process name too long for the title is cut and the agent title
    // dropped
    String title = RequestTitle.of("p".repeat(400), DATE, "Jean Martin", "Summer holidays");

    assertEquals(250, title.length());
    assertTrue(title, title.endsWith(" - 2026/10/22 - Jean Martin"));
    // It is the name that is cut, not the suffix
    assertTrue(title.startsWith("ppp"));

    // a space standing where the cut lands is not left at the end of the name
    String spaced = RequestTitle.of("p".repeat(222) + " q" + "p".repeat(100), DATE, "Jean Martin", null);
    // Character 223 is the space before "q", so the name ends at 222 characters and the title is
    // 249 long.
    assertEquals("p".repeat(222) + " - 2026/10/22 - Jean Martin", spaced);
  }
}
