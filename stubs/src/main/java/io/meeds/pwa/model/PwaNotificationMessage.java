// Stand-in for the platform's web-push message.
package io.meeds.pwa.model;

import lombok.Data;

@Data
public class PwaNotificationMessage {

  private String title;

  private String body;

  private String url;
}
