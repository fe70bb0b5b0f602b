/*
 * Renders the push message of a created request. The constructor registers a single builder under
 * CreateRequestPlugin.ID. That builder fills a TemplateContext with the creator's full name, the
 * process title translated for the receiver's language and the request title, then renders the
 * subject and the body.
 */
package org.welvelix.processes.notification.provider;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.processes.notification.plugin.CreateRequestPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.social.core.identity.model.Profile;

/** The push of a created request: who asked, for which process, in the receiver's language. */
public class PushTemplateProvider extends TemplateProvider {

  public PushTemplateProvider(InitParams initParams) {
    super(initParams);
    // This provider registers no builder for cancellation or comment notifications.
    templateBuilders.put(PluginKey.key(CreateRequestPlugin.ID), new AbstractTemplateBuilder() {
      @Override
      protected MessageInfo makeMessage(NotificationContext ctx) {
        NotificationInfo notification = ctx.getNotificationInfo();
        String language = NotificationPluginUtils.getLanguage(notification.getTo());
        TemplateContext templateContext = new TemplateContext(getChannelId(), notification.getKey().getId(), language);
        // The creator's username comes from the owner parameters; when no profile is found, USER
        // is the empty string.
        Profile creator = NotificationUtils.getUserProfile(parameter(notification, NotificationArguments.REQUEST_CREATOR.getKey()));
        templateContext.put("USER", creator == null ? "" : creator.getFullName());
        // getProcessTitle never returns null: it falls back to the stored title when there is no
        // translation.
        templateContext.put("PROCESS_TITLE", NotificationUtils.getProcessTitle(notification, language));
        templateContext.put("REQUEST_TITLE", parameter(notification, NotificationArguments.REQUEST_TITLE.getKey()));

        MessageInfo message = new MessageInfo();
        message.setTo(notification.getTo());
        message.setSubject(TemplateUtils.processSubject(templateContext));
        message.setBody(TemplateUtils.processGroovy(templateContext));
        return message;
      }
    });
  }

  /**
   * A missing owner parameter is returned as the empty string instead of null.
   */
  private static String parameter(NotificationInfo notification, String key) {
    String value = notification.getValueOwnerParameter(key);
    return value == null ? "" : value;
  }
}
