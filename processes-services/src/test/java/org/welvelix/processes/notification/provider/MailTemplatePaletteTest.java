/*
 * Checks that building a mail notification binds the recipient's mail palette, and that the Groovy
 * mail templates take their colors from MAIL_PALETTE. build() mocks the branding service, the
 * recipient identity, the notification and five static utility classes. It then runs the
 * provider's template builder for one plugin key and captures the TemplateContext handed to
 * TemplateUtils.processGroovy. render() reads a .gtmpl file from the webapp module and renders it
 * with GStringTemplateEngine against placeholder values and an optional palette, with Element
 * bound as _ctx.
 */
package org.welvelix.processes.notification.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import groovy.text.GStringTemplateEngine;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.branding.MailDocumentShell;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.notification.LinkProviderUtils;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The mail sides read the recipient's mail palette from the service, and none of their old literals
 * is left to paint the message for everyone.
 */
public class MailTemplatePaletteTest {

  /**
   * The path is relative to the working directory, so these tests find the templates only when run
   * from the processes-services module, whose sibling processes-webapp holds them.
   */
  private static final String TEMPLATES = "../processes-webapp/src/main/webapp/WEB-INF/notification/templates/mail/";
  /**
   * This rich text carries a hard black color that would be unreadable on the dark #1E2328
   * surface, so the tests expect "#000000" to be gone from the bound description and comment.
   */
  private static final String BLACK_TEXT = "<span style=\"color:#000000\">hello</span>";

  @Test
  public void theRecipientsPaletteIsBoundAndTheDescriptionKeepsReadable() {
    TemplateContext templateContext = build("CreateRequestPlugin");

    // getDisplayMode("mary") answers "dark", and only getMailPalette(true) is stubbed to give
    // surface #1E2328, so both values arrive only if the builder resolves the recipient's mode and
    // asks for the dark palette.
    assertEquals("dark", MailPalette.of(templateContext).get("mode"));
    assertEquals("#1E2328", MailPalette.of(templateContext).get("surface"));
    String description = (String) templateContext.get("REQUEST_DESCRIPTION");
    assertFalse(description, description.contains("#000000"));
  }

  @Test
  public void theCommentKeepsReadableInTheRecipientsPalette() {
    TemplateContext templateContext = build("RequestCommentPlugin");

    assertEquals("dark", MailPalette.of(templateContext).get("mode"));
    String comment = (String) templateContext.get("REQUEST_COMMENT");
    assertFalse(comment, comment.contains("#000000"));
  }

  @Test
  public void theTemplatesAreWrittenInTheRecipientsPalette() throws Exception {
    // All three plugin templates must paint the surface and the CSS classes from the palette.
    for (String name : new String[] {"CreateRequestPlugin", "CancelRequestPlugin", "RequestCommentPlugin"}) {
      String html = render(TEMPLATES + name + ".gtmpl", darkPalette());

      assertTrue(name + html, html.contains("bgcolor=\"#1E2328\""));
      assertTrue(name + html, html.contains("class=\"mail-surface mail-text\""));
      assertTrue(name + html, html.contains("class=\"mail-bg"));
      // Any one of these light colors surviving in the dark render means a hard-coded literal
      // still paints the message.
      for (String literal : new String[] {"#ffffff", "#333333", "#2f5e92", "#d8d8d8", "#f9f9f9", "#999999", "#f1f1f1", "#c7c7c7"}) {
        assertFalse(name + " no light literal left: " + literal, html.contains(literal));
      }
    }
  }

  @Test
  public void aContextWithoutPaletteRendersInTheLightDefaults() throws Exception {
    // With a null palette, MAIL_PALETTE is never put, so the template must fall back to light
    // values on its own (surface #FFFFFF) rather than print "null".
    String html = render(TEMPLATES + "CreateRequestPlugin.gtmpl", null);

    assertTrue(html, html.contains("bgcolor=\"#FFFFFF\""));
    assertFalse(html, html.contains("null"));
  }

  private static TemplateContext build(String pluginId) {
    BrandingService brandingService = mock(BrandingService.class);
    // "mary" is the value getTo returns, so the display mode is looked up for the notification's
    // recipient.
    when(brandingService.getDisplayMode("mary")).thenReturn("dark");
    when(brandingService.getMailPalette(true))
        .thenReturn(new HashMap<>(java.util.Map.of("surface", "#1E2328")));

    IdentityManager identityManager = mock(IdentityManager.class);
    Identity receiver = mock(Identity.class);
    Profile profile = mock(Profile.class);
    when(identityManager.getOrCreateIdentity("organization", "mary")).thenReturn(receiver);
    when(receiver.getProfile()).thenReturn(profile);
    when(receiver.getRemoteId()).thenReturn("mary");
    when(profile.getProperty("firstName")).thenReturn("Mary");
    when(profile.getFullName()).thenReturn("John Doe");
    when(profile.getUrl()).thenReturn("/john");

    NotificationInfo notification = mock(NotificationInfo.class);
    when(notification.getKey()).thenReturn(new PluginKey(pluginId));
    // The anyString stub answers every owner parameter with black text. The later REQUEST_COMMENT
    // stub overrides that key with the same value, so both the description and the comment start
    // out black.
    when(notification.getValueOwnerParameter(anyString())).thenReturn(BLACK_TEXT);
    when(notification.getTo()).thenReturn("mary");
    when(notification.getValueOwnerParameter(NotificationArguments.REQUEST_COMMENT.getKey()))
        .thenReturn(BLACK_TEXT);
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);

    // The lambda passed to thenAnswer can only write to an effectively final holder, so the
    // captured context is kept here.
    AtomicReference<TemplateContext> rendered = new AtomicReference<>();
    // Static mocks apply only inside this try block and are closed when it ends, so buildMessage
    // has to run within it.
    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class);
        MockedStatic<NotificationPluginUtils> pluginUtils = Mockito.mockStatic(NotificationPluginUtils.class);
        MockedStatic<LinkProviderUtils> linkProviderUtils = Mockito.mockStatic(LinkProviderUtils.class);
        MockedStatic<NotificationUtils> notificationUtils = Mockito.mockStatic(NotificationUtils.class);
        MockedStatic<TemplateUtils> templateUtils = Mockito.mockStatic(TemplateUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);
      pluginUtils.when(() -> NotificationPluginUtils.getLanguage(anyString())).thenReturn("en");
      linkProviderUtils.when(() -> LinkProviderUtils.getRedirectUrl(anyString(), anyString())).thenReturn("/settings");
      linkProviderUtils.when(() -> LinkProviderUtils.getUserAvatarUrl((Profile) any())).thenReturn("/avatar");
      notificationUtils.when(() -> NotificationUtils.getUserProfile(anyString())).thenReturn(profile);
      notificationUtils.when(() -> NotificationUtils.formatMention(anyString())).thenAnswer(call -> call.getArgument(0));
      // A fixed subject is returned, so the subject template is never rendered.
      templateUtils.when(() -> TemplateUtils.processSubject(any(org.welvelix.commons.api.notification.service.template.TemplateContext.class)))
          .thenReturn("subject");
      templateUtils.when(() -> TemplateUtils.processGroovy(any(org.welvelix.commons.api.notification.service.template.TemplateContext.class)))
          .thenAnswer(call -> {
            // This records the context the builder filled, so the test reads the bound values
            // without rendering a template.
            rendered.set(call.getArgument(0));
            return "body";
          });

      // The provider is built with empty InitParams, and its builder is looked up by the same
      // PluginKey the notification reports.
      MailTemplateProvider provider = new MailTemplateProvider(new InitParams(), identityManager);
      ((AbstractTemplateBuilder) provider.getTemplateBuilder().get(PluginKey.key(pluginId))).buildMessage(ctx);
    }

    // This stays null if the builder never reached processGroovy.
    return rendered.get();
  }

  private static Map<String, String> darkPalette() {
    // The map starts from the light defaults and overrides six colors plus "mode", so any key not
    // set here keeps its light value.
    Map<String, String> palette = new HashMap<>(MailDocumentShell.LIGHT_DEFAULTS);
    palette.put("background", "#14181B");
    palette.put("surface", "#1E2328");
    palette.put("text", "#E6E9EC");
    palette.put("secondaryText", "#9AA3AB");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("mode", "dark");
    return palette;
  }

  private static String render(String template, Map<String, String> palette) throws Exception {
    StringWriter writer = new StringWriter();
    TemplateContext ctx = new TemplateContext();
    // These entries give templates that refer to _writer, _templateContext or _ctx something to
    // resolve.
    ctx.put("_writer", writer);
    ctx.put("_templateContext", ctx);
    ctx.put("_ctx", new Element(writer));
    for (String key : new String[] {"PROCESS_TITLE", "REQUEST_TITLE", "REQUEST_DESCRIPTION", "REQUEST_COMMENT",
                                    "REQUEST_COMMENT_AUTHOR", "REQUEST_COMMENT_URL", "PROCESS_URL", "REQUEST_URL",
                                    "USER", "PROFILE_URL", "AVATAR", "FIRST_NAME", "FOOTER_LINK"}) {
      // Each placeholder gets its own lowercased name, for example REQUEST_TITLE becomes
      // "request_title". No value can therefore carry a color literal or the word "null".
      ctx.put(key, key.toLowerCase());
    }
    if (palette != null) {
      ctx.put("MAIL_PALETTE", palette);
    }

    // The template text is decoded as UTF-8 and written into the same writer that _writer and
    // Element hold.
    new GStringTemplateEngine()
        .createTemplate(new String(Files.readAllBytes(Paths.get(template)), StandardCharsets.UTF_8))
        .make(ctx)
        .writeTo(writer);
    return writer.toString();
  }

  /**
   * This is the object bound as _ctx. It gives templates the two calls they make on it without a
   * portal runtime.
   */
  public static class Element {
    private final StringWriter writer;

    public Element(StringWriter writer) {
      this.writer = writer;
    }

    /**
     * The key is echoed and the args ignored, so resource lookups render as their key names.
     */
    public String appRes(String key, String... args) {
      return key;
    }

    /**
     * A marker tag is written in place of the included template, so included markup never adds
     * colors to the checked HTML.
     */
    public void include(String path, TemplateContext context) {
      writer.write("<include " + path + "/>");
    }
  }

}
