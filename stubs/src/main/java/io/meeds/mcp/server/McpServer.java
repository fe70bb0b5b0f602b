// Stand-in for the platform's MCP server: answers tool calls read one JSON line each, enforcing the space scope.
package io.meeds.mcp.server;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.plugin.McpTool;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.util.ClassUtils;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Each line is a call {@code {"tool": ..., "arguments": {...}, "user": ..., "space_id": ..., "origin": ...}}, where
 * space_id (the space the calling agent is scoped to) and origin (PROPOSAL or MENTION) are left out for an unscoped
 * call. The answer is the tool's result as JSON, or {@code {"error": "<reason>"}}. Brought into the add-ons' Spring
 * applications as an auto-configuration.
 */
@Profile("mcp-server")
public class McpServer implements PortalContainer.LineHandler {

  public static final String                      DEFINITIONS = "ai-tool-definitions.json";

  private static final Log                        LOG         = ExoLogger.getLogger(McpServer.class);

  private static final JsonMapper                 MAPPER      = JsonMapper.shared();

  private final McpToolSpaceScopeService          spaceScopeService;

  private final Map<String, SimpleToolDefinition> definitions = new HashMap<>();

  private final Map<String, McpTool>              tools       = new HashMap<>();

  public McpServer(ObjectProvider<SpaceScopeResolver> resolvers, ObjectProvider<McpTool> toolBeans) throws IOException {
    this.spaceScopeService = new McpToolSpaceScopeService(resolvers);
    for (McpTool tool : toolBeans.orderedStream().toList()) {
      for (SimpleToolDefinition definition : McpToolUtils.parseToolDefinitions(definitionsOf(tool))) {
        definitions.put(definition.getName(), definition);
        tools.put(definition.getName(), tool);
      }
    }
    LOG.info("MCP server answers the tools {}", definitions.keySet());
  }

  @Override
  public String handle(String line) {
    if (line.isBlank()) {
      return null;
    }
    try {
      JsonNode call = MAPPER.readTree(line);
      String name = call.path("tool").asString();
      SimpleToolDefinition definition = definitions.get(name);
      if (definition == null) {
        return error("Unknown tool " + name);
      }
      Long spaceId = call.hasNonNull("space_id") ? call.get("space_id").asLong() : null;
      Origin origin = call.hasNonNull("origin") ? Origin.valueOf(call.get("origin").asString()) : null;
      // The line gives the agent's scope and origin, not the agent itself.
      ActingIdentity identity = ActingIdentity.agent(null, null, origin, spaceId);
      String arguments = spaceScopeService.enforce(name, definition, call.path("arguments").toString(), identity);
      Map<String, Object> values = MAPPER.readValue(arguments.isBlank() ? "{}" : arguments, Map.class);
      return MAPPER.writeValueAsString(tools.get(name).call(name, values, call.path("user").asString(null)));
    } catch (Exception e) {
      LOG.debug("The call {} is refused", line, e);
      return error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
  }

  private static String error(String reason) {
    return MAPPER.createObjectNode().put("error", reason).toString();
  }

  /** The definitions beside the tool's class, in its folder or jar. */
  private static URL definitionsOf(McpTool tool) throws IOException {
    URL location = ClassUtils.getUserClass(tool).getProtectionDomain().getCodeSource().getLocation();
    return location.getPath().endsWith("/") ? new URL(location, DEFINITIONS)
                                            : new URL("jar:" + location + "!/" + DEFINITIONS);
  }
}
