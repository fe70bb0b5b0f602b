// Stand-in for the MCP server's resolver contract: maps the id of a scoped object to the id of its space.
package io.meeds.mcp.server.plugin;

public interface SpaceScopeResolver {

  /** The name a tool's space scope declaration refers to. */
  String getName();

  /** The space of the object, or null when unknown, which denies. */
  Long spaceOf(String objectId);
}
