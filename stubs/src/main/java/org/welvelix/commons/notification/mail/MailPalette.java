// Stand-in for the platform's access to the mail palette bound in a template context.
package org.welvelix.commons.notification.mail;

import java.util.Map;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.portal.branding.MailDocumentShell;

public final class MailPalette {

  /** The template context's key of the palette. */
  public static final String KEY = "MAIL_PALETTE";

  private MailPalette() {
  }

  /** The palette bound in the context, else the light one. */
  @SuppressWarnings("unchecked")
  public static Map<String, String> of(TemplateContext ctx) {
    return ctx.get(KEY) instanceof Map<?, ?> palette ? (Map<String, String>) palette : MailDocumentShell.LIGHT_DEFAULTS;
  }
}
