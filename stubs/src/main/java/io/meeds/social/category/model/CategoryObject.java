// Stand-in for the social categories' reference to an object filed in categories.
package io.meeds.social.category.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CategoryObject {

  private String type;

  private String id;

  /** The parent object's id, null for none. */
  private String parentId;

  private long   spaceId;

  public CategoryObject(String type, String id, long spaceId) {
    this(type, id, null, spaceId);
  }
}
