// Stand-in for the social categories' plugin contract: who may see and file an object type's categories.
package io.meeds.social.category.plugin;

import java.util.List;

import io.meeds.social.category.model.CategoryObject;

public interface CategoryPlugin {

  String getType();

  boolean canAccess(String objectId, String username);

  boolean canEdit(String objectId, String username);

  /** The object as stored in a link, such as with its canonical id. */
  CategoryObject getObject(CategoryObject object);

  List<Long> getCategoryIds();

  List<Long> getCategoryIds(long spaceId);

  /** The categories the user may filter this type's objects by. */
  List<Long> getCategoryIds(long spaceId, String username);
}
