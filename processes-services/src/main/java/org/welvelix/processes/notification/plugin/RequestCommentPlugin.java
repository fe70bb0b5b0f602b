/*
 * Comment notification whose actor is the comment author. getReceivers puts the requester first,
 * then the space members that the base class returns, and those already leave out the author.
 */
package org.welvelix.processes.notification.plugin;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.processes.notification.utils.NotificationArguments;

/** A request was commented: its requester is told too, unless the requester wrote the comment. */
public class RequestCommentPlugin extends RequestNotificationPlugin {

  public static final String ID = "RequestCommentPlugin";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected ArgumentLiteral<String> getActor() {
    return NotificationArguments.REQUEST_COMMENT_AUTHOR;
  }

  @Override
  protected List<String> getReceivers(NotificationContext ctx) {
    List<String> receivers = new ArrayList<>();
    String requester = ctx.value(NotificationArguments.REQUEST_CREATOR);
    if (requester != null && !requester.equals(ctx.value(getActor()))) {
      receivers.add(requester);
    }
    // The contains check drops the requester when the requester is also a space member, so no user
    // appears twice.
    super.getReceivers(ctx).stream().filter(receiver -> !receivers.contains(receiver)).forEach(receivers::add);
    return receivers;
  }
}
