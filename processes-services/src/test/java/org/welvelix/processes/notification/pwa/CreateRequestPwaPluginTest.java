/*
 * Checks the title of the request-creation push that CreateRequestPwaPlugin.process builds for a
 * French recipient. The title pattern comes from the shared resource bundle as "{0} a demandé :
 * {1}". The creator's full name, resolved through the identity manager, fills {0}, and the process
 * title fills {1}. In the first test the stored title "Leave" gives way to the French translation
 * of workflow 7. In the second, a notification without process arguments leaves {1} empty.
 * CommonsUtils is fully mocked, so its current domain and service lookups return only what each
 * test stubs.
 */
package org.welvelix.processes.notification.pwa;

import java.util.Locale;

import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.service.ProcessTranslationService;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class CreateRequestPwaPluginTest {

  @Test
  void thePushNamesTheProcessInTheRecipientsLanguage() throws Exception {
    ResourceBundleService resourceBundleService = Mockito.mock(ResourceBundleService.class);
    IdentityManager identityManager = Mockito.mock(IdentityManager.class);
    ProcessesService processesService = Mockito.mock(ProcessesService.class);
    ProcessTranslationService processTranslationService = Mockito.mock(ProcessTranslationService.class);

    LocaleConfig localeConfig = Mockito.mock(LocaleConfig.class);
    Mockito.when(localeConfig.getLocale()).thenReturn(Locale.FRENCH);
    // Worked example: {0}=John Smith and {1}=Congés give the asserted "John Smith a demandé :
    // Congés".
    Mockito.when(resourceBundleService.getSharedString("pwa.notification.CreateRequestPwaPlugin.title", Locale.FRENCH))
           .thenReturn("{0} a demandé : {1}");

    // The creator's profile carries the full name used for {0}; the plugin reaches it through the
    // user name "john" stored as REQUEST_CREATOR.
    Identity creator = new Identity("organization", "john");
    Profile profile = new Profile(creator);
    profile.setProperty(Profile.FULL_NAME, "John Smith");
    creator.setProfile(profile);
    Mockito.when(identityManager.getOrCreateUserIdentity("john")).thenReturn(creator);

    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(7L);
    workFlow.setTitle("Leave");
    // The stored WORKFLOW_ID "7" has to reach this lookup as 7L with a null second argument,
    // otherwise this stub does not match and the mock answers null.
    Mockito.when(processesService.getWorkFlow(7L, null)).thenReturn(workFlow);
    // The French translation differs from the stored title "Leave", so the assertion shows that
    // the translation for the recipient's locale is used.
    Mockito.when(processTranslationService.getTitle(workFlow, Locale.FRENCH)).thenReturn("Congés");

    NotificationInfo notificationInfo = NotificationInfo.instance()
                                                        .with(NotificationArguments.REQUEST_CREATOR.getKey(), "john")
                                                        .with(NotificationArguments.REQUEST_PROCESS.getKey(), "Leave")
                                                        .with(NotificationArguments.WORKFLOW_ID.getKey(), "7")
                                                        .with(NotificationArguments.REQUEST_URL.getKey(), "/portal/request/3");

    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      // Unstubbed static methods of the mocked class return null, so the current domain is pinned
      // to an empty string.
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("");
      commonsUtils.when(() -> CommonsUtils.getService(ProcessesService.class)).thenReturn(processesService);
      commonsUtils.when(() -> CommonsUtils.getService(ProcessTranslationService.class))
                  .thenReturn(processTranslationService);

      CreateRequestPwaPlugin plugin = new CreateRequestPwaPlugin(resourceBundleService, identityManager);
      String title = plugin.process(notificationInfo, localeConfig).getTitle();

      Assertions.assertEquals("John Smith a demandé : Congés", title);
    }
  }

  @Test
  void thePushIsSentWithNoTitleWhenNoneIsStored() {
    ResourceBundleService resourceBundleService = Mockito.mock(ResourceBundleService.class);
    IdentityManager identityManager = Mockito.mock(IdentityManager.class);

    LocaleConfig localeConfig = Mockito.mock(LocaleConfig.class);
    Mockito.when(localeConfig.getLocale()).thenReturn(Locale.FRENCH);
    Mockito.when(resourceBundleService.getSharedString("pwa.notification.CreateRequestPwaPlugin.title", Locale.FRENCH))
           .thenReturn("{0} a demandé : {1}");

    Identity creator = new Identity("organization", "john");
    Profile profile = new Profile(creator);
    profile.setProperty(Profile.FULL_NAME, "John Smith");
    creator.setProfile(profile);
    Mockito.when(identityManager.getOrCreateUserIdentity("john")).thenReturn(creator);

    // Without REQUEST_PROCESS or WORKFLOW_ID there is no title for {1}; no service lookup is
    // stubbed here, so any getService call would return null.
    NotificationInfo notificationInfo = NotificationInfo.instance()
                                                        .with(NotificationArguments.REQUEST_CREATOR.getKey(), "john")
                                                        .with(NotificationArguments.REQUEST_URL.getKey(), "/portal/request/3");

    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("");

      CreateRequestPwaPlugin plugin = new CreateRequestPwaPlugin(resourceBundleService, identityManager);
      String title = plugin.process(notificationInfo, localeConfig).getTitle();

      // The space after the colon stays and {1} becomes an empty string rather than the text
      // "null".
      Assertions.assertEquals("John Smith a demandé : ", title);
    }
  }

}
