// Stand-in for the social identity of a user: an id, a provider, the user name (remote id) and a profile.
package org.welvelix.social.core.identity.model;

public class Identity {

  public static final String USER = "organization";

  private String             id;

  private String             providerId;

  private String             remoteId;

  private boolean            enable = true;

  private Profile            profile;

  public Identity(String id) {
    this.id = id;
  }

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProviderId() {
    return providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }
}
