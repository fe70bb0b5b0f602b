// Stand-in for the MCP server's refusal of a tool call outside the caller's space scope.
package io.meeds.mcp.server.model;

public class SpaceScopeRefusedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SpaceScopeRefusedException(String message) {
    super(message);
  }
}
