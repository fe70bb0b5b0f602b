// Stand-in for the social space service, in memory: the spaces of the seed, with ids 1, 2, ... in its order.
package org.welvelix.social.core.space.spi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.social.core.manager.PeopleSeed;
import org.welvelix.social.core.space.model.Space;

public class SpaceService {

  private final Map<String, Space> byId = new ConcurrentHashMap<>();

  public SpaceService() {
    for (String prettyName : PeopleSeed.list("spaces")) {
      Space space = new Space();
      space.setId(String.valueOf(byId.size() + 1));
      space.setGroupId("/spaces/" + prettyName);
      space.setManagers(PeopleSeed.list("space." + prettyName + ".managers").toArray(String[]::new));
      space.setMembers(PeopleSeed.list("space." + prettyName + ".members").toArray(String[]::new));
      byId.put(space.getId(), space);
    }
  }

  public Space getSpaceById(String spaceId) {
    return spaceId == null ? null : byId.get(spaceId);
  }

  public Space getSpaceByGroupId(String groupId) {
    return byId.values().stream().filter(s -> s.getGroupId().equals(groupId)).findFirst().orElse(null);
  }

  public List<Space> getSpaces() {
    return List.copyOf(byId.values());
  }

  public boolean isManager(Space space, String userId) {
    return space != null && space.getManagers() != null && Arrays.asList(space.getManagers()).contains(userId);
  }

  public boolean isMember(Space space, String userId) {
    return space != null && space.getMembers() != null && Arrays.asList(space.getMembers()).contains(userId);
  }
}
