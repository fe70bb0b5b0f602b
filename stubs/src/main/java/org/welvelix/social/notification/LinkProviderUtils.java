// Stand-in for the social notification links: absolute addresses on the portal's domain.
package org.welvelix.social.notification;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.identity.model.Profile;

public final class LinkProviderUtils {

  private LinkProviderUtils() {
  }

  /** The address that leads to an object of that type, such as "notification_settings" of a user. */
  public static String getRedirectUrl(String type, String objectId) {
    return CommonsUtils.getCurrentDomain() + "/portal/redirect/" + type + "/" + objectId;
  }

  public static String getUserAvatarUrl(Profile profile) {
    return CommonsUtils.getCurrentDomain() + "/portal/rest/users/" + profile.getIdentity().getRemoteId() + "/avatar";
  }
}
