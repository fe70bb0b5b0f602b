/*
 * Checks that rendering a push for a request-creation notification puts an empty PROCESS_TITLE
 * into the template context when the notification stores no process title. Three static helpers
 * are mocked for the length of the try block. Template rendering is intercepted to capture its
 * context instead of running a template, and the language lookup is fixed. Only the requester's
 * profile lookup is stubbed, while the rest of NotificationUtils runs for real. The builder
 * registered for the CreateRequestPlugin key is then driven through buildMessage, and the captured
 * context is inspected.
 */
package org.welvelix.processes.notification.provider;

import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.social.core.identity.model.Profile;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class PushTemplateProviderTest {

  @Test
  void aPushIsSentWithAnEmptyTitleWhenNoneIsStored() {
    // The provider is built from these params; only channel-id is answered, and any other lookup
    // on the mock returns null.
    InitParams initParams = Mockito.mock(InitParams.class);
    ValueParam channelParam = new ValueParam();
    channelParam.setName("channel-id");
    channelParam.setValue("PUSH_CHANNEL");
    Mockito.when(initParams.getValueParam("channel-id")).thenReturn(channelParam);

    Profile profile = Mockito.mock(Profile.class);
    Mockito.when(profile.getFullName()).thenReturn("Requester Name");

    NotificationContext notificationContext = Mockito.mock(NotificationContext.class);
    // Holds the plugin key, receiver and creator but neither a process title nor a workflow id,
    // which is the case under test.
    NotificationInfo info = new NotificationInfo();
    info.key("CreateRequestPlugin");
    info.setTo("receiver");
    info.with(NotificationArguments.REQUEST_CREATOR.getKey(), "requester");
    Mockito.when(notificationContext.getNotificationInfo()).thenReturn(info);

    // A lambda can only capture effectively final variables, so the rendered context is passed out
    // through this holder.
    AtomicReference<TemplateContext> captured = new AtomicReference<>();
    // CALLS_REAL_METHODS keeps every unstubbed NotificationUtils method real; all three static
    // mocks close when the block ends.
    try (MockedStatic<TemplateUtils> templateUtils = Mockito.mockStatic(TemplateUtils.class);
        MockedStatic<NotificationPluginUtils> pluginUtils = Mockito.mockStatic(NotificationPluginUtils.class);
        MockedStatic<NotificationUtils> notificationUtils = Mockito.mockStatic(NotificationUtils.class,
                                                                               Mockito.CALLS_REAL_METHODS)) {
      // Stores the context handed to rendering and returns a fixed body, so no template is
      // evaluated.
      templateUtils.when(() -> TemplateUtils.processGroovy(ArgumentMatchers.<TemplateContext>any()))
                   .thenAnswer(invocation -> {
                     captured.set(invocation.getArgument(0));
                     return "body";
                   });
      pluginUtils.when(() -> NotificationPluginUtils.getLanguage(ArgumentMatchers.anyString())).thenReturn("en");
      notificationUtils.when(() -> NotificationUtils.getUserProfile("requester")).thenReturn(profile);

      PushTemplateProvider provider = new PushTemplateProvider(initParams);
      AbstractTemplateBuilder builder = (AbstractTemplateBuilder) provider.getTemplateBuilder()
                                                                          .get(PluginKey.key("CreateRequestPlugin"));

      builder.buildMessage(notificationContext);
    }

    Assertions.assertNotNull(captured.get(), "the push body was not rendered");
    // An empty string, not null, is expected for the missing title.
    Assertions.assertEquals("", captured.get().get("PROCESS_TITLE"));
  }
}
