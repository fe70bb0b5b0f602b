// Stand-in for the platform's attachment of a file to an object.
package org.welvelix.services.attachments.model;

import lombok.Data;

@Data
public class Attachment {

  private String id;

  private String title;

  private String mimetype;

  private long   size;
}
