// Stand-in for the platform's notification: the plugin it comes from, its receivers and its owner parameters.
package org.welvelix.commons.api.notification.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationInfo {

  private PluginKey                 key;

  private String                    to;

  private List<String>              sendToUserIds  = new ArrayList<>();

  private final Map<String, String> ownerParameter = new LinkedHashMap<>();

  public static NotificationInfo instance() {
    return new NotificationInfo();
  }

  public NotificationInfo key(String id) {
    return key(PluginKey.key(id));
  }

  public NotificationInfo key(PluginKey key) {
    this.key = key;
    return this;
  }

  public PluginKey getKey() {
    return key;
  }

  /** The receiver of this copy of the notification. */
  public String getTo() {
    return to;
  }

  public NotificationInfo setTo(String to) {
    this.to = to;
    return this;
  }

  public NotificationInfo to(List<String> userIds) {
    this.sendToUserIds = new ArrayList<>(userIds);
    return this;
  }

  public List<String> getSendToUserIds() {
    return sendToUserIds;
  }

  public NotificationInfo with(String name, String value) {
    ownerParameter.put(name, value);
    return this;
  }

  public String getValueOwnerParameter(String name) {
    return ownerParameter.get(name);
  }

  /** A copy for one receiver. */
  public NotificationInfo forUser(String userId) {
    NotificationInfo copy = instance().key(key).setTo(userId);
    copy.ownerParameter.putAll(ownerParameter);
    return copy;
  }
}
