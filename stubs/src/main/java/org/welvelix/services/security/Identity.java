// Stand-in for the platform's security identity: a user id and the memberships it holds.
package org.welvelix.services.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Identity {

  private final String userId;

  private final Set<MembershipEntry> memberships;

  public Identity(String userId) {
    this(userId, Set.of());
  }

  public Identity(String userId, Collection<MembershipEntry> memberships) {
    this.userId = userId;
    this.memberships = new HashSet<>(memberships);
  }

  public String getUserId() {
    return userId;
  }

  public boolean isMemberOf(String group) {
    return isMemberOf(group, MembershipEntry.ANY_TYPE);
  }

  /** A membership of type "*" matches any asked type, and asking for "*" matches any membership. */
  public boolean isMemberOf(String group, String membershipType) {
    return memberships.stream()
                      .anyMatch(m -> m.getGroup().equals(group)
                          && (MembershipEntry.ANY_TYPE.equals(membershipType)
                              || MembershipEntry.ANY_TYPE.equals(m.getMembershipType())
                              || m.getMembershipType().equals(membershipType)));
  }
}
