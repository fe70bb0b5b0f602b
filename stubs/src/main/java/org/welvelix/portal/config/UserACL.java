// Stand-in for the portal's access control: the security identity of a user, with the platform groups of the seed
// and a "manager" or "member" membership of each space's group.
package org.welvelix.portal.config;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.manager.PeopleSeed;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

public class UserACL {

  private final SpaceService spaceService;

  public UserACL(SpaceService spaceService) {
    this.spaceService = spaceService;
  }

  public Identity getUserIdentity(String userName) {
    if (userName == null || !PeopleSeed.list("users").contains(userName)) {
      return null;
    }
    List<MembershipEntry> memberships = new ArrayList<>();
    PeopleSeed.list("user." + userName + ".groups").forEach(group -> memberships.add(new MembershipEntry(group, MembershipEntry.ANY_TYPE)));
    for (Space space : spaceService.getSpaces()) {
      if (spaceService.isManager(space, userName)) {
        memberships.add(new MembershipEntry(space.getGroupId(), "manager"));
      }
      if (spaceService.isMember(space, userName)) {
        memberships.add(new MembershipEntry(space.getGroupId(), "member"));
      }
    }
    return new Identity(userName, memberships);
  }
}
