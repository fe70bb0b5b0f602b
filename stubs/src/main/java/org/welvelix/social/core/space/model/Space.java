// Stand-in for the social space model.
package org.welvelix.social.core.space.model;

public class Space {

  private String id;

  private String groupId;

  private String[] members;

  private String[] managers;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String[] getMembers() {
    return members;
  }

  public void setMembers(String[] members) {
    this.members = members;
  }

  public String[] getManagers() {
    return managers;
  }

  public void setManagers(String[] managers) {
    this.managers = managers;
  }
}
