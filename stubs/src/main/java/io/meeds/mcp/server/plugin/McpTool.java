// Stand-in for the MCP server's tool contract: a bean that carries out the tools its add-on declares in the
// ai-tool-definitions.json beside its class.
package io.meeds.mcp.server.plugin;

import java.util.Map;

public interface McpTool {

  /**
   * @param toolName one of the tools the add-on declares
   * @param arguments the call's arguments, as decoded from JSON
   * @param username the user the call is made for
   * @return the result, written back as JSON
   */
  Object call(String toolName, Map<String, Object> arguments, String username) throws Exception;
}
