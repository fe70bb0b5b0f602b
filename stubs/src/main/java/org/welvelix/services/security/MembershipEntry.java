// Stand-in for the platform's membership entry: a group and a membership type, "*" meaning any type.
package org.welvelix.services.security;

import java.util.Objects;

public class MembershipEntry {

  public static final String ANY_TYPE = "*";

  private final String group;

  private final String membershipType;

  public MembershipEntry(String group, String membershipType) {
    this.group = group;
    this.membershipType = membershipType;
  }

  public String getGroup() {
    return group;
  }

  public String getMembershipType() {
    return membershipType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MembershipEntry other && Objects.equals(group, other.group)
        && Objects.equals(membershipType, other.membershipType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(group, membershipType);
  }

  @Override
  public String toString() {
    return membershipType + ":" + group;
  }
}
