/*
 * Turns a created-request notification into a web push message for one locale. It resolves the
 * creator's full name and formats the localized title from TITLE_KEY with that name and the
 * process title. The request title becomes the body, and the absolute request link becomes the
 * target.
 */
package org.welvelix.processes.notification.pwa;

import java.text.MessageFormat;
import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.processes.notification.plugin.CreateRequestPlugin;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

import io.meeds.pwa.model.PwaNotificationMessage;
import io.meeds.pwa.plugin.PwaNotificationPlugin;

/** The web push of a created request: "{requester} made a request: {process}", in the receiver's language. */
public class CreateRequestPwaPlugin implements PwaNotificationPlugin {

  /**
   * Shared resource key of the title pattern; MessageFormat fills argument 0 with the creator's
   * name and argument 1 with the process title.
   */
  public static final String          TITLE_KEY = "pwa.notification.CreateRequestPwaPlugin.title";

  private final ResourceBundleService resourceBundleService;

  private final IdentityManager       identityManager;

  public CreateRequestPwaPlugin(ResourceBundleService resourceBundleService, IdentityManager identityManager) {
    this.resourceBundleService = resourceBundleService;
    this.identityManager = identityManager;
  }

  @Override
  public String getId() {
    // Sharing CreateRequestPlugin.ID ties this plugin to the creation notifications.
    return CreateRequestPlugin.ID;
  }

  @Override
  public PwaNotificationMessage process(NotificationInfo notification, LocaleConfig localeConfig) {
    Locale locale = localeConfig.getLocale();
    Identity creator = identityManager.getOrCreateUserIdentity(notification.getValueOwnerParameter(NotificationArguments.REQUEST_CREATOR.getKey()));
    // A missing identity or profile leaves the name empty instead of failing.
    String creatorName = creator == null || creator.getProfile() == null ? "" : creator.getProfile().getFullName();
    PwaNotificationMessage message = new PwaNotificationMessage();
    message.setTitle(MessageFormat.format(resourceBundleService.getSharedString(TITLE_KEY, locale),
                                          creatorName,
                                          NotificationUtils.getProcessTitle(notification, locale)));
    message.setBody(notification.getValueOwnerParameter(NotificationArguments.REQUEST_TITLE.getKey()));
    // A relative request link gains the current domain, and a blank one is left as it is.
    message.setUrl(NotificationUtils.absoluteUrl(notification.getValueOwnerParameter(NotificationArguments.REQUEST_URL.getKey())));
    return message;
  }
}
