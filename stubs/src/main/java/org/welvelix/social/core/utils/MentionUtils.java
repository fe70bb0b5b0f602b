// Stand-in for the social mentions: "@user" of a known user becomes a link to the user's profile.
package org.welvelix.social.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

public final class MentionUtils {

  private static final Pattern MENTION = Pattern.compile("@([\\w.-]+)");

  private MentionUtils() {
  }

  /** The text with each mention of a known user replaced by a link to the profile, within the portal's site. */
  public static String substituteUsernames(String portalOwner, String text) {
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    if (text == null || identityManager == null) {
      return text;
    }
    Matcher mention = MENTION.matcher(text);
    StringBuilder result = new StringBuilder();
    while (mention.find()) {
      Identity identity = identityManager.getOrCreateUserIdentity(mention.group(1));
      String link = identity == null ? mention.group()
                                     : "<a href=\"/portal/" + portalOwner + "/profile/" + identity.getRemoteId() + "\">"
                                         + identity.getProfile().getFullName() + "</a>";
      mention.appendReplacement(result, Matcher.quoteReplacement(link));
    }
    return mention.appendTail(result).toString();
  }
}
