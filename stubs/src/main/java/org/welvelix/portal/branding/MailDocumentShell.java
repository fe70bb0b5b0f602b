// Stand-in for the platform's mail document: the light palette that mails use when none is given.
package org.welvelix.portal.branding;

import java.util.Map;

public final class MailDocumentShell {

  public static final Map<String, String> LIGHT_DEFAULTS = Map.of("background", "#F2F3F5",
                                                                  "surface", "#FFFFFF",
                                                                  "text", "#202124",
                                                                  "secondaryText", "#5F6368",
                                                                  "link", "#1A5F9E",
                                                                  "border", "#DADCE0",
                                                                  "mode", "light");

  private MailDocumentShell() {
  }
}
