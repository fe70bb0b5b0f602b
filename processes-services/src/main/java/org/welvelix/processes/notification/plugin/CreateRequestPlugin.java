/*
 * Creation notification keyed by ID. Its actor is the request creator, so the inherited receiver
 * list holds the process space's members except the creator who asked.
 */
package org.welvelix.processes.notification.plugin;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.processes.notification.utils.NotificationArguments;

/** A request was created. */
public class CreateRequestPlugin extends RequestNotificationPlugin {

  public static final String ID = "CreateRequestPlugin";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected ArgumentLiteral<String> getActor() {
    return NotificationArguments.REQUEST_CREATOR;
  }
}
