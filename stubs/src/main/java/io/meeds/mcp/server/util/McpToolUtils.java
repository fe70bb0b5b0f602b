// Stand-in for the MCP server's tool utilities: reads an add-on's tool definitions.
package io.meeds.mcp.server.util;

import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class McpToolUtils {

  private McpToolUtils() {
  }

  /** Reads the {@code {"tools": [...]}} definitions at that URL. */
  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) throws IOException {
    JsonNode root;
    try (InputStream input = url.openStream()) {
      root = JsonMapper.shared().readTree(input);
    }
    List<SimpleToolDefinition> tools = new ArrayList<>();
    for (JsonNode node : root.path("tools")) {
      SimpleToolDefinition tool = new SimpleToolDefinition();
      tool.setName(node.path("name").asString());
      tool.setDescription(node.path("description").asString());
      tool.setInputSchema(node.path("input_schema").toString());
      tool.setReadOnlyHint(node.path("annotations").path("readOnlyHint").asBoolean(false));
      tool.setRequireApproval(node.path("require_approval").asBoolean(false));
      JsonNode scope = node.path("space_scope");
      tool.setSpaceScope(scope.isObject() ? spaceScope(scope) : null);
      tools.add(tool);
    }
    return tools;
  }

  private static SpaceScopeDeclaration spaceScope(JsonNode node) {
    SpaceScopeDeclaration scope = new SpaceScopeDeclaration();
    scope.setKind(text(node, "kind"));
    scope.setSpaceArg(text(node, "space_arg"));
    scope.setObjectArg(text(node, "object_arg"));
    scope.setResolver(text(node, "resolver"));
    if (node.path("allowed_args").isArray()) {
      List<String> allowed = new ArrayList<>();
      node.get("allowed_args").forEach(arg -> allowed.add(arg.asString()));
      scope.setAllowedArgs(allowed);
    }
    scope.setUseScopeWhenAbsent(node.path("use_scope_when_absent").asBoolean(false));
    scope.setSpaceRole(text(node, "space_role"));
    scope.setSpaceAdmin(node.path("space_admin").asBoolean(false));
    return scope;
  }

  private static String text(JsonNode node, String key) {
    JsonNode value = node.get(key);
    return value == null || value.isNull() ? null : value.asString();
  }
}
