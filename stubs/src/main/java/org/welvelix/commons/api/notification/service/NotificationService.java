// Stand-in for the platform's notification sending: the plugin makes the notification, then each channel's template
// provider builds its message for each receiver, and the message is written to the log instead of being sent.
package org.welvelix.commons.api.notification.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.NotificationContextImpl;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.BaseNotificationPlugin;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.resources.LocaleConfig;

import io.meeds.pwa.plugin.PwaNotificationPlugin;

public class NotificationService {

  private static final Log                           LOG        = ExoLogger.getLogger(NotificationService.class);

  private final Map<PluginKey, BaseNotificationPlugin> plugins    = new ConcurrentHashMap<>();

  private final List<TemplateProvider>               providers  = new CopyOnWriteArrayList<>();

  private final Map<String, PwaNotificationPlugin>   pwaPlugins = new ConcurrentHashMap<>();

  public void addPlugin(BaseNotificationPlugin plugin) {
    plugins.put(plugin.getKey(), plugin);
  }

  public void addTemplateProvider(TemplateProvider provider) {
    providers.add(provider);
  }

  public void addPwaPlugin(PwaNotificationPlugin plugin) {
    pwaPlugins.put(plugin.getId(), plugin);
  }

  /** Makes the notification of the context with the plugin of that key and delivers it to each of its receivers. */
  public void send(PluginKey key, NotificationContext ctx) {
    BaseNotificationPlugin plugin = plugins.get(key);
    if (plugin == null || !plugin.isValid(ctx)) {
      LOG.warn("No notification {}: no such plugin or an incomplete context", key);
      return;
    }
    NotificationInfo notification = plugin.buildNotification(ctx);
    for (String receiver : notification.getSendToUserIds()) {
      NotificationInfo received = notification.forUser(receiver);
      NotificationContext receiverContext = NotificationContextImpl.cloneInstance().setNotificationInfo(received);
      for (TemplateProvider provider : providers) {
        AbstractTemplateBuilder builder = provider.getTemplateBuilder().get(key);
        if (builder != null) {
          MessageInfo message = builder.buildMessage(receiverContext);
          LOG.info("{} {} to {}: {}\n{}", provider.getChannelId(), key, receiver, message.getSubject(), message.getBody());
        }
      }
      PwaNotificationPlugin pwaPlugin = pwaPlugins.get(key.getId());
      if (pwaPlugin != null) {
        LocaleConfig locale = new LocaleConfig(Locale.forLanguageTag(NotificationPluginUtils.getLanguage(receiver)));
        LOG.info("PWA {} to {}: {}", key, receiver, pwaPlugin.process(received, locale).getTitle());
      }
    }
  }
}
