/*
 * Builds the mail of each request notification: the constructor registers one MailBuilder per
 * plugin id, and each builder knows which argument names the acting user. makeMessage reads the
 * notification's owner parameters and fills a TemplateContext with the receiver's first name, the
 * actor's name, profile link and avatar, the translated process title, the titles, the quoted rich
 * text and absolute links. It then renders the subject and the body. Missing values go in as blank
 * text, and quoted rich text gets absolute mention links and loses its inline colours before
 * rendering.
 */
package org.welvelix.processes.notification.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.MessageInfo;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.processes.notification.plugin.CancelRequestPlugin;
import org.welvelix.processes.notification.plugin.CreateRequestPlugin;
import org.welvelix.processes.notification.plugin.RequestCommentPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;

/**
 * The mails of the request notifications, in the receiver's palette: the rich text they quote loses its inline
 * colours, so that it stays readable on a dark surface.
 */
public class MailTemplateProvider extends TemplateProvider {

  /** An inline "color" or "background-color" declaration. */
  private static final Pattern  INLINE_COLOUR = Pattern.compile("(?i)(?<![\\w-])(background-)?color\\s*:[^;\"']*;?");

  private final IdentityManager identityManager;

  public MailTemplateProvider(InitParams initParams, IdentityManager identityManager) {
    super(initParams);
    this.identityManager = identityManager;
    // Creation and cancellation mails show the request creator as actor, while comment mails show
    // the comment author.
    templateBuilders.put(PluginKey.key(CreateRequestPlugin.ID), new MailBuilder(NotificationArguments.REQUEST_CREATOR));
    templateBuilders.put(PluginKey.key(CancelRequestPlugin.ID), new MailBuilder(NotificationArguments.REQUEST_CREATOR));
    templateBuilders.put(PluginKey.key(RequestCommentPlugin.ID), new MailBuilder(NotificationArguments.REQUEST_COMMENT_AUTHOR));
  }

  private class MailBuilder extends AbstractTemplateBuilder {

    /** The argument naming the user who acted. */
    private final ArgumentLiteral<String> actor;

    MailBuilder(ArgumentLiteral<String> actor) {
      this.actor = actor;
    }

    @Override
    protected MessageInfo makeMessage(NotificationContext ctx) {
      NotificationInfo notification = ctx.getNotificationInfo();
      // The receiver's language selects both the template bundle and the translation of the
      // process title.
      String language = NotificationPluginUtils.getLanguage(notification.getTo());
      TemplateContext templateContext = new TemplateContext(getChannelId(), notification.getKey().getId(), language);
      // The receiver is the user identity looked up by the username in the notification's to
      // field.
      Identity receiver = identityManager.getOrCreateIdentity(Identity.USER, notification.getTo());
      put(templateContext, "FIRST_NAME", receiver.getProfile().getProperty(Profile.FIRST_NAME));
      put(templateContext, "FOOTER_LINK", LinkProviderUtils.getRedirectUrl("notification_settings", receiver.getRemoteId()));
      Profile actorProfile = NotificationUtils.getUserProfile(parameter(notification, actor));
      // Without a readable actor profile, the USER, PROFILE_URL and AVATAR keys are not put into
      // the context at all.
      if (actorProfile != null) {
        put(templateContext, "USER", actorProfile.getFullName());
        put(templateContext, "PROFILE_URL", NotificationUtils.absoluteUrl(actorProfile.getUrl()));
        put(templateContext, "AVATAR", LinkProviderUtils.getUserAvatarUrl(actorProfile));
      }
      put(templateContext, "PROCESS_TITLE", NotificationUtils.getProcessTitle(notification, language));
      put(templateContext, "REQUEST_TITLE", parameter(notification, NotificationArguments.REQUEST_TITLE));
      put(templateContext, "REQUEST_DESCRIPTION", readable(parameter(notification, NotificationArguments.REQUEST_DESCRIPTION)));
      put(templateContext, "REQUEST_COMMENT", readable(parameter(notification, NotificationArguments.REQUEST_COMMENT)));
      put(templateContext, "PROCESS_URL", link(notification, NotificationArguments.PROCESS_URL));
      put(templateContext, "REQUEST_URL", link(notification, NotificationArguments.REQUEST_URL));
      put(templateContext, "REQUEST_COMMENT_URL", link(notification, NotificationArguments.REQUEST_COMMENT_URL));
      // The palette map goes in under MailPalette.KEY directly rather than through put, because
      // palette always returns a new map and never null.
      templateContext.put(MailPalette.KEY, palette(notification.getTo()));

      MessageInfo message = new MessageInfo();
      message.setTo(notification.getTo());
      // Subject and body are rendered from the same context, so both see every key set above.
      message.setSubject(TemplateUtils.processSubject(templateContext));
      message.setBody(TemplateUtils.processGroovy(templateContext));
      return message;
    }
  }

  /** The receiver's mail palette, with the receiver's display mode. */
  private static Map<String, String> palette(String receiver) {
    BrandingService brandingService = CommonsUtils.getService(BrandingService.class);
    // Only a display mode equal to "dark" selects the dark palette; any other mode, or null, gives
    // light.
    boolean dark = "dark".equals(brandingService.getDisplayMode(receiver));
    // The branding palette is copied into a new HashMap before "mode" is added, so the map that
    // BrandingService returns is left unchanged.
    Map<String, String> palette = new HashMap<>(brandingService.getMailPalette(dark));
    palette.put("mode", dark ? "dark" : "light");
    return palette;
  }

  /** The rich text's mentions linked from a mail, without inline colours. */
  private static String readable(String html) {
    // Example: style="color: red; font-weight: bold" becomes style=" font-weight: bold".
    // background-color is removed the same way, while border-color is kept because the lookbehind
    // rejects a preceding hyphen.
    String formatted = NotificationUtils.formatMention(html);
    return formatted == null ? null : INLINE_COLOUR.matcher(formatted).replaceAll("");
  }

  private static String parameter(NotificationInfo notification, ArgumentLiteral<String> argument) {
    return notification.getValueOwnerParameter(argument.getKey());
  }

  private static String link(NotificationInfo notification, ArgumentLiteral<String> argument) {
    // A relative link such as /portal/x is prefixed with the current domain; a blank link, or one
    // containing ://, is returned as it is.
    return NotificationUtils.absoluteUrl(parameter(notification, argument));
  }

  /** A blank text for a missing value, which the templates print. */
  private static void put(TemplateContext templateContext, String key, Object value) {
    templateContext.put(key, value == null ? "" : value);
  }
}
