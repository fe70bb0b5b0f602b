// Stand-in for the social identity manager, in memory: the users of the seed, with ids 1, 2, ... in its order.
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

public class IdentityManager {

  private final Map<String, Identity> byId   = new ConcurrentHashMap<>();

  private final Map<String, Identity> byUser = new ConcurrentHashMap<>();

  public IdentityManager() {
    for (String user : PeopleSeed.list("users")) {
      Identity identity = new Identity(Identity.USER, user);
      identity.setId(String.valueOf(byId.size() + 1));
      Profile profile = new Profile(identity);
      String fullName = PeopleSeed.get("user." + user + ".fullName");
      profile.setProperty(Profile.FULL_NAME, fullName == null ? user : fullName);
      profile.setProperty(Profile.FIRST_NAME, fullName == null ? user : fullName.split(" ")[0]);
      profile.setUrl("/portal/profile/" + user);
      identity.setProfile(profile);
      byId.put(identity.getId(), identity);
      byUser.put(user, identity);
    }
  }

  public Identity getIdentity(String id) {
    return id == null ? null : byId.get(id);
  }

  public Identity getIdentity(long id) {
    return getIdentity(String.valueOf(id));
  }

  /** The user's identity, or null for an unknown user or another provider. */
  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    return Identity.USER.equals(providerId) ? getOrCreateUserIdentity(remoteId) : null;
  }

  public Identity getOrCreateUserIdentity(String userName) {
    return userName == null ? null : byUser.get(userName);
  }
}
