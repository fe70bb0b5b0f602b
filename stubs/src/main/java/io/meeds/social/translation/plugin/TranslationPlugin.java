// Stand-in for the social translations' plugin contract: who may read and edit an object type's translations.
package io.meeds.social.translation.plugin;

import org.welvelix.commons.exception.ObjectNotFoundException;

public abstract class TranslationPlugin {

  public abstract String getObjectType();

  public abstract boolean hasAccessPermission(String objectId, String username) throws ObjectNotFoundException;

  public abstract boolean hasEditPermission(String objectId, String username) throws ObjectNotFoundException;

  public abstract long getAudienceId(String objectId) throws ObjectNotFoundException;

  public abstract long getSpaceId(String objectId) throws ObjectNotFoundException;
}
