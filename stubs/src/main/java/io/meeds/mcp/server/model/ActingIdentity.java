// Stand-in for the MCP server's acting identity: the agent making a call, its origin and the space it is scoped to.
package io.meeds.mcp.server.model;

import io.meeds.mcp.server.constant.Origin;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ActingIdentity {

  private String agentId;

  private String agentType;

  private Origin origin;

  /** The space the agent is scoped to, null when unscoped. */
  private Long   spaceId;

  public static ActingIdentity agent(String agentId, String agentType, Origin origin, Long spaceId) {
    return new ActingIdentity(agentId, agentType, origin, spaceId);
  }
}
