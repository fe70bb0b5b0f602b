// Stand-in for the social space service.
package org.welvelix.social.core.space.spi;

import org.welvelix.social.core.space.model.Space;

public interface SpaceService {

  Space getSpaceById(String spaceId);

  Space getSpaceByGroupId(String groupId);
}
