// Stand-in for the platform's builder of a channel's message for one notification plugin.
package org.welvelix.commons.api.notification.channel.template;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.MessageInfo;

public abstract class AbstractTemplateBuilder {

  public MessageInfo buildMessage(NotificationContext ctx) {
    return makeMessage(ctx);
  }

  protected abstract MessageInfo makeMessage(NotificationContext ctx);
}
