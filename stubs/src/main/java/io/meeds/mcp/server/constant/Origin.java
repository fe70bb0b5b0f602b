// Stand-in for the MCP server's origin of an agent's call: a proposal the user approves, or a mention run as is.
package io.meeds.mcp.server.constant;

public enum Origin {
  PROPOSAL, MENTION
}
