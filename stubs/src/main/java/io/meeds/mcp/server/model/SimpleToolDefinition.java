// Stand-in for the MCP server's tool definition, as read from an add-on's ai-tool-definitions.json.
package io.meeds.mcp.server.model;

import lombok.Data;

@Data
public class SimpleToolDefinition {

  private String                name;

  private String                description;

  /** The input schema, as JSON text. */
  private String                inputSchema;

  /** The "annotations.readOnlyHint" of the tool. */
  private boolean               readOnlyHint;

  private boolean               requireApproval;

  /** Null for a tool without space scope. */
  private SpaceScopeDeclaration spaceScope;
}
