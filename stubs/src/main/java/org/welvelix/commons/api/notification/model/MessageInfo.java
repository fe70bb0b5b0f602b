// Stand-in for the platform's message that a channel sends: a subject and a body for a receiver.
package org.welvelix.commons.api.notification.model;

import lombok.Data;

@Data
public class MessageInfo {

  private String to;

  private String subject;

  private String body;
}
