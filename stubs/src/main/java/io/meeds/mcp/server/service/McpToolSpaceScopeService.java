// Stand-in for the MCP server's space scope enforcement: keeps a space-scoped agent's tool calls inside its space.
package io.meeds.mcp.server.service;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public class McpToolSpaceScopeService {

  private static final JsonMapper                MAPPER = JsonMapper.shared();

  private final ObjectProvider<SpaceScopeResolver> resolvers;

  public McpToolSpaceScopeService(ObjectProvider<SpaceScopeResolver> resolvers) {
    this.resolvers = resolvers;
  }

  /** A tool is a read when its annotations say it is read only. */
  public static boolean isReadTool(SimpleToolDefinition tool) {
    return tool.isReadOnlyHint();
  }

  /**
   * Checks a call of a space-scoped agent against the tool's space scope: an unscoped identity passes as is; a
   * scoped one needs a well formed scope, a proposal for a write, no argument beyond the scoped and allowed ones, and
   * the scoped space or object in its space. An absent space argument declared to take the scope gets it.
   *
   * @return the arguments to call the tool with
   * @throws SpaceScopeRefusedException when the call leaves the scope
   */
  public String enforce(String toolName, SimpleToolDefinition tool, String argumentsJson, ActingIdentity identity) {
    Long scope = identity.getSpaceId();
    if (scope == null) {
      return argumentsJson;
    }
    SpaceScopeDeclaration declaration = tool.getSpaceScope();
    if (declaration == null) {
      throw refused(toolName, "declares no space scope");
    }
    boolean write = !isReadTool(tool);
    if (!declaration.isWellFormedFor(write)) {
      throw refused(toolName, "has an ill-formed space scope");
    }
    if (write && identity.getOrigin() != Origin.PROPOSAL) {
      throw refused(toolName, "is a write, allowed only on a proposal");
    }
    ObjectNode arguments = arguments(toolName, argumentsJson);
    String scopedArg = declaration.getScopedArg();
    List<String> allowed = declaration.getAllowedArgs() == null ? List.of() : declaration.getAllowedArgs();
    for (String name : arguments.propertyNames()) {
      if (!name.equals(scopedArg) && !allowed.contains(name)) {
        throw refused(toolName, "takes no argument '" + name + "' under a space scope");
      }
    }
    JsonNode value = arguments.get(scopedArg);
    boolean absent = value == null || value.isNull();
    if (declaration.isSpaceKind()) {
      if (absent && declaration.isUseScopeWhenAbsent()) {
        arguments.put(scopedArg, scope);
        return MAPPER.writeValueAsString(arguments);
      }
      if (absent || !String.valueOf(scope).equals(text(value))) {
        throw refused(toolName, "names a space other than " + scope);
      }
      return argumentsJson;
    }
    if (absent) {
      throw refused(toolName, "needs its argument '" + scopedArg + "'");
    }
    String resolverName = declaration.getResolver();
    SpaceScopeResolver resolver = resolvers.orderedStream()
                                           .filter(candidate -> resolverName.equals(candidate.getName()))
                                           .findFirst()
                                           .orElseThrow(() -> refused(toolName, "has no resolver " + resolverName));
    if (!scope.equals(resolver.spaceOf(text(value)))) {
      throw refused(toolName, "names an object outside space " + scope);
    }
    return argumentsJson;
  }

  private static ObjectNode arguments(String toolName, String argumentsJson) {
    try {
      JsonNode arguments = argumentsJson == null || argumentsJson.isBlank() ? MAPPER.createObjectNode()
                                                                            : MAPPER.readTree(argumentsJson);
      if (arguments instanceof ObjectNode object) {
        return object;
      }
    } catch (JacksonException e) {
      // refused below
    }
    throw refused(toolName, "has arguments that are no JSON object");
  }

  /** The text of a scalar argument (the number 5 gives "5"), null for an array or object. */
  private static String text(JsonNode value) {
    return value.isValueNode() ? value.asString() : null;
  }

  private static SpaceScopeRefusedException refused(String toolName, String reason) {
    return new SpaceScopeRefusedException("The tool " + toolName + " " + reason);
  }
}
