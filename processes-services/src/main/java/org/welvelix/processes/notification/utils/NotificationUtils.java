package org.welvelix.processes.notification.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.service.NotificationService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.processes.Utils.ProcessesUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessTranslationService;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/** Helpers of the request notifications: links, the process they name, their receivers. */
public final class NotificationUtils {

  private NotificationUtils() {
  }

  /** Makes the notification of the context with the plugin of that id and sends it; a null context sends nothing. */
  public static void send(String pluginId, NotificationContext ctx) {
    if (ctx != null) {
      CommonsUtils.getService(NotificationService.class).send(PluginKey.key(pluginId), ctx);
    }
  }

  /** The name of the portal's default site, null when unknown. */
  public static String getDefaultPortal() {
    UserPortalConfigService portalConfigService = CommonsUtils.getService(UserPortalConfigService.class);
    return portalConfigService == null ? null : portalConfigService.getDefaultPortal();
  }

  public static String getProcessLink(long workFlowId) {
    return "/portal/" + getDefaultPortal() + "/processes?processId=" + workFlowId;
  }

  public static String getRequestLink(long requestId) {
    return "/portal/" + getDefaultPortal() + "/processes/myRequests?requestId=" + requestId;
  }

  public static String getRequestCommentsLink(long requestId) {
    return getRequestLink(requestId) + "&comments=true";
  }

  /** The link on the portal's domain, for a message read outside of the portal. */
  public static String absoluteUrl(String link) {
    return StringUtils.isBlank(link) || link.contains("://") ? link : CommonsUtils.getCurrentDomain() + link;
  }

  public static Profile getUserProfile(String username) {
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    Identity identity = identityManager == null ? null : identityManager.getOrCreateUserIdentity(username);
    return identity == null ? null : identity.getProfile();
  }

  /** Rich text whose mention links lead to the portal from a mail. */
  public static String formatMention(String text) {
    return text == null ? null : text.replace("href=\"/", "href=\"" + CommonsUtils.getCurrentDomain() + "/");
  }

  /**
   * Names the process in the context: its stored title, id and link when it can be read, else the given title and no
   * id.
   */
  public static void appendProcess(NotificationContext ctx,
                                   ProcessesService processesService,
                                   Long workFlowId,
                                   String fallbackTitle) {
    WorkFlow workFlow = workFlowId == null ? null : readWorkFlow(processesService, workFlowId);
    if (workFlow == null) {
      ctx.append(NotificationArguments.REQUEST_PROCESS, fallbackTitle);
    } else {
      ctx.append(NotificationArguments.REQUEST_PROCESS, workFlow.getTitle());
      ctx.append(NotificationArguments.WORKFLOW_ID, String.valueOf(workFlow.getId()));
      ctx.append(NotificationArguments.PROCESS_URL, getProcessLink(workFlow.getId()));
    }
  }

  /** The process title in the receiver's language tag ("fr", "pt_BR" or "pt-BR"); never null. */
  public static String getProcessTitle(NotificationInfo notification, String language) {
    return getProcessTitle(notification, language == null ? null : Locale.forLanguageTag(language.replace('_', '-')));
  }

  /** The translation of the process title in the locale when there is one, else the stored title; never null. */
  public static String getProcessTitle(NotificationInfo notification, Locale locale) {
    String stored = StringUtils.defaultString(notification.getValueOwnerParameter(NotificationArguments.REQUEST_PROCESS.getKey()));
    String workFlowId = notification.getValueOwnerParameter(NotificationArguments.WORKFLOW_ID.getKey());
    if (locale == null || !StringUtils.isNumeric(workFlowId)) {
      return stored;
    }
    WorkFlow workFlow = readWorkFlow(CommonsUtils.getService(ProcessesService.class), Long.parseLong(workFlowId));
    ProcessTranslationService translationService = workFlow == null ? null
                                                                    : CommonsUtils.getService(ProcessTranslationService.class);
    String translated = translationService == null ? null : translationService.getTitle(workFlow, locale);
    return StringUtils.isBlank(translated) ? stored : translated;
  }

  /**
   * The members of the space of the process, else of the project's process, but the excluded user. The flag is not
   * read: every caller passes false.
   */
  public static List<String> getReceivers(String workFlowId, long projectId, String excludedUser, boolean flag) {
    ProcessesService processesService = CommonsUtils.getService(ProcessesService.class);
    WorkFlow workFlow = StringUtils.isNumeric(workFlowId) ? readWorkFlow(processesService, Long.parseLong(workFlowId)) : null;
    if (workFlow == null) {
      workFlow = processesService.getWorkFlowByProjectId(projectId);
    }
    Space space = workFlow == null ? null
                                    : ProcessesUtils.getSpace(CommonsUtils.getService(SpaceService.class),
                                                              workFlow.getParticipator());
    String[] members = space == null ? null : space.getMembers();
    return members == null ? List.of() : Arrays.stream(members).filter(user -> !user.equals(excludedUser)).toList();
  }

  private static WorkFlow readWorkFlow(ProcessesService processesService, long workFlowId) {
    try {
      return processesService == null ? null : processesService.getWorkFlow(workFlowId, null);
    } catch (IllegalAccessException e) {
      return null;
    }
  }
}
