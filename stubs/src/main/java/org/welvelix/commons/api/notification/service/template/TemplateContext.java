// Stand-in for the platform's template context: the values a notification template is rendered with.
package org.welvelix.commons.api.notification.service.template;

import java.util.HashMap;

public class TemplateContext extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  private final String      channelId;

  private final String      pluginId;

  private final String      language;

  public TemplateContext() {
    this(null, null, null);
  }

  public TemplateContext(String channelId, String pluginId, String language) {
    this.channelId = channelId;
    this.pluginId = pluginId;
    this.language = language;
  }

  public String getChannelId() {
    return channelId;
  }

  public String getPluginId() {
    return pluginId;
  }

  public String getLanguage() {
    return language;
  }
}
