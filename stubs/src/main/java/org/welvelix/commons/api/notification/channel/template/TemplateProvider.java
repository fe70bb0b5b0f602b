// Stand-in for the platform's template provider of a channel: the message builders of the plugins, by plugin key.
package org.welvelix.commons.api.notification.channel.template;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

public abstract class TemplateProvider {

  public static final String                           CHANNEL_ID = "channel-id";

  protected final Map<PluginKey, AbstractTemplateBuilder> templateBuilders = new HashMap<>();

  private final String                                 channelId;

  protected TemplateProvider(InitParams initParams) {
    ValueParam channel = initParams.getValueParam(CHANNEL_ID);
    this.channelId = channel == null ? null : channel.getValue();
  }

  /** The channel, such as MAIL_CHANNEL or PUSH_CHANNEL; null when not configured. */
  public String getChannelId() {
    return channelId;
  }

  public Map<PluginKey, AbstractTemplateBuilder> getTemplateBuilder() {
    return templateBuilders;
  }
}
