// Stand-in for the platform's notification rendering: a template found on the classpath as
// notification/templates/<channel>/<plugin>.gtmpl, rendered with Groovy over the template context.
package org.welvelix.commons.notification.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.resources.ResourceBundleService;

import groovy.text.GStringTemplateEngine;

public final class TemplateUtils {

  private static final GStringTemplateEngine ENGINE = new GStringTemplateEngine();

  private TemplateUtils() {
  }

  /** The subject: the i18n entry "Notification.subject.<plugin>", whose ${KEY} are the context's values. */
  public static String processSubject(TemplateContext ctx) {
    return render(new Resources(ctx).appRes("Notification.subject." + ctx.getPluginId()), ctx);
  }

  public static String processGroovy(TemplateContext ctx) {
    String path = "notification/templates/" + ctx.getChannelId().replace("_CHANNEL", "").toLowerCase(Locale.ROOT) + "/"
        + ctx.getPluginId() + ".gtmpl";
    try (InputStream template = TemplateUtils.class.getClassLoader().getResourceAsStream(path)) {
      if (template == null) {
        throw new IllegalStateException("No notification template " + path);
      }
      return render(new String(template.readAllBytes(), StandardCharsets.UTF_8), ctx);
    } catch (IOException e) {
      throw new IllegalStateException("The notification template " + path + " can't be read", e);
    }
  }

  private static String render(String template, TemplateContext ctx) {
    StringWriter writer = new StringWriter();
    ctx.put("_writer", writer);
    ctx.put("_templateContext", ctx);
    ctx.put("_ctx", new Resources(ctx));
    try {
      ENGINE.createTemplate(template).make(ctx).writeTo(writer);
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("The notification template of " + ctx.getPluginId() + " can't be rendered", e);
    }
    return writer.toString();
  }

  /** The templates' "_ctx": the i18n entries in the receiver's language. */
  public static class Resources {

    private final TemplateContext ctx;

    Resources(TemplateContext ctx) {
      this.ctx = ctx;
    }

    /** The entry, its {0}, {1}... replaced by the arguments; the key itself when there is no such entry. */
    public String appRes(String key, String... args) {
      ResourceBundleService bundles = CommonsUtils.getService(ResourceBundleService.class);
      String text = bundles == null ? null : bundles.getSharedString(key, Locale.forLanguageTag(ctx.getLanguage()));
      text = text == null ? key : text;
      for (int i = 0; i < args.length; i++) {
        text = text.replace("{" + i + "}", String.valueOf(args[i]));
      }
      return text;
    }
  }
}
