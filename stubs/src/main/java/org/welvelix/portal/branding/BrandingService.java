// Stand-in for the platform's branding: each user's display mode (from the people seed, light by default) and the
// mail palettes of the two modes.
package org.welvelix.portal.branding;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.social.core.manager.PeopleSeed;

public class BrandingService {

  private static final Map<String, String> DARK = Map.of("background", "#14181B",
                                                         "surface", "#1E2328",
                                                         "text", "#E6E9EC",
                                                         "secondaryText", "#9AA3AB",
                                                         "link", "#5FA9AC",
                                                         "border", "#3A4148");

  /** "light" or "dark". */
  public String getDisplayMode(String userName) {
    String mode = PeopleSeed.get("user." + userName + ".displayMode");
    return mode == null ? "light" : mode;
  }

  /** The colours of the mails, by role. */
  public Map<String, String> getMailPalette(boolean dark) {
    Map<String, String> palette = new HashMap<>(dark ? DARK : MailDocumentShell.LIGHT_DEFAULTS);
    palette.remove("mode");
    return palette;
  }
}
