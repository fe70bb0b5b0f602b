package org.welvelix.processes.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Validates the {@code space_scope} declarations of the processes MCP tool
 * definitions against the <b>built</b> resource, and checks that the
 * declared tools are enforced under a space scope.
 */
public class ProcessesToolDefinitionSpaceScopeTest {

  /**
   * Only these tools are writes; every other space-scoped tool must be classed as a read by
   * McpToolSpaceScopeService.
   */
  private static final Set<String> WRITES = Set.of("submit_work_request", "cancel_work_request");

  private static final JsonMapper MAPPER  = JsonMapper.builder().build();

  /**
   * The space role each space-scoped write tool declares with its
   * {@code space_role} capability.
   */
  private static final Map<String, String> SPACE_ROLES = Map.of("cancel_work_request",
                                                                "member",
                                                                "submit_work_request",
                                                                "member");

  /**
   * Reads the built definitions, so a resource edited but not rebuilt is still tested in its old
   * form.
   */
  @Test
  public void declaredToolsAreTheExpectedOnes() {
    Map<String, SimpleToolDefinition> toolsByName = tools();
    Map<String, SimpleToolDefinition> declared = toolsByName.values()
                                                            .stream()
                                                            .filter(tool -> tool.getSpaceScope() != null)
                                                            .collect(Collectors.toMap(SimpleToolDefinition::getName,
                                                                                      Function.identity()));

    assertEquals(Set.of("list_processes",
                        // Reading a work request, an object scope checked by the
                        // enforcement test below.
                        "get_request_details",
                        // Submitting or cancelling a work request is a write,
                        // checked by the enforcement test below.
                        "submit_work_request",
                        "cancel_work_request"),
                 declared.keySet());
    declared.forEach((name, tool) -> {
      boolean write = WRITES.contains(name);
      assertEquals(name, !write, McpToolSpaceScopeService.isReadTool(tool));
      // A write must also require approval, which is why a mention, with no approval step, is
      // refused it.
      assertTrue(name, tool.getSpaceScope().isWellFormedFor(write));
      if (write) {
        assertTrue(name, tool.isRequireApproval());
      }
    });

    // Objects owned by one of the caller's spaces, the space then named by a
    // dedicated resolver.
    assertObject(declared.get("get_request_details"), "request_id", "work_request", List.of());
    // An empty allowed list means the request id is the only argument accepted; any other argument
    // is refused.
    assertObject(declared.get("cancel_work_request"), "request_id", "work_request", List.of());
    // Submitting names its process, with the title and description as the only
    // other arguments allowed.
    assertObject(declared.get("submit_work_request"), "process_id", "process", List.of("title", "description"));

    // Listing is scoped by its space argument, which defaults to the caller's
    // scope when absent.
    SpaceScopeDeclaration list = declared.get("list_processes").getSpaceScope();
    assertTrue(list.isSpaceKind());
    assertEquals("space_id", list.getSpaceArg());
    assertTrue(list.isUseScopeWhenAbsent());
    // A null allowed-args list is taken as empty so either form of "no extra arguments" in the
    // JSON passes.
    assertEquals(List.of(), list.getAllowedArgs() == null ? List.of() : list.getAllowedArgs());
    assertTrue(MAPPER.readTree(declared.get("list_processes").getInputSchema())
                     .path("properties")
                     .has("space_id"));

    // These listings carry no argument to scope on, so they declare no space
    // scope.
    for (String listing : List.of("get_my_requests", "get_pending_approvals")) {
      // These listings have no argument to scope on, so under a scoped identity they are refused
      // outright.
      assertNull(listing, toolsByName.get(listing).getSpaceScope());
    }
  }

  @Test
  public void processesToolsAreEnforcedUnderASpaceScope() {
    // Process 5 belongs to space 12, process 6 to space 13, work request 50 to
    // space 12, work request 60 to space 13.
    SpaceScopeResolver processResolver = resolver("process", Map.of("5", 12L, "6", 13L));
    SpaceScopeResolver requestResolver = resolver("work_request", Map.of("50", 12L, "60", 13L));

    ObjectProvider<SpaceScopeResolver> resolvers = mock(ObjectProvider.class);
    // thenAnswer builds a fresh stream per call, since a stream can be consumed only once and the
    // service may ask for resolvers on every enforce.
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(processResolver, requestResolver));

    McpToolSpaceScopeService service = new McpToolSpaceScopeService(resolvers);
    // A proposal and a mention of the same agent, both scoped to space 12.
    ActingIdentity proposal = ActingIdentity.agent("support-desk", "SUPPORT_DESK", Origin.PROPOSAL, 12L);
    ActingIdentity run = ActingIdentity.agent("support-desk", "SUPPORT_DESK", Origin.MENTION, 12L);
    Map<String, SimpleToolDefinition> toolsByName = tools();

    // A write on a process of the scope passes under a proposal.
    String submit = "{\"process_id\":5,\"title\":\"Leave\",\"description\":\"12-16 Aug\"}";
    // A passing call returns its arguments unchanged, so equality with the input shows nothing was
    // rewritten.
    assertEquals(submit,
                 service.enforce("submit_work_request",
                                 toolsByName.get("submit_work_request"),
                                 submit,
                                 proposal));

    // A work request, like a process, is resolved to a space by a resolver.
    assertEquals("{\"request_id\":50}",
                 service.enforce("cancel_work_request",
                                 toolsByName.get("cancel_work_request"),
                                 "{\"request_id\":50}",
                                 proposal));
    assertEquals("{\"request_id\":50}",
                 service.enforce("get_request_details",
                                 toolsByName.get("get_request_details"),
                                 "{\"request_id\":50}",
                                 run));

    // The same write under a mention, which is no proposal, is refused.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("submit_work_request",
                                       toolsByName.get("submit_work_request"),
                                       submit,
                                       run));

    // A process of another space is refused.
    for (String refused : List.of("{\"process_id\":6,\"title\":\"Leave\"}",
                                  // an unknown process
                                  "{\"process_id\":7,\"title\":\"Leave\"}",
                                  // no process at all
                                  "{\"title\":\"Leave\"}",
                                  // an argument beyond the allowed ones
                                  "{\"process_id\":5,\"title\":\"Leave\",\"project_id\":7}")) {
      // Each refusal covers a different rule: wrong space, unresolvable id, missing object, and an
      // extra argument beyond title and description.
      assertThrows(refused,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce("submit_work_request",
                                         toolsByName.get("submit_work_request"),
                                         refused,
                                         proposal));
    }
    // A request of another space, an unknown request or no request is refused.
    for (String name : List.of("cancel_work_request", "get_request_details")) {
      // Writes are tried under the proposal so their refusal comes from the arguments, not from
      // the origin.
      ActingIdentity identity = WRITES.contains(name) ? proposal : run;
      for (String refused : List.of("{\"request_id\":60}",
                                    "{\"request_id\":70}",
                                    "{}",
                                    // an argument beyond the request id
                                    "{\"request_id\":50,\"status\":\"Canceled\"}")) {
          assertThrows(name + " " + refused,
                       SpaceScopeRefusedException.class,
                       () -> service.enforce(name, toolsByName.get(name), refused, identity));
      }
    }

    SimpleToolDefinition list = toolsByName.get("list_processes");
    // An absent or null space defaults to the caller's space.
    assertEquals(12L, MAPPER.readTree(service.enforce("list_processes", list, "{}", run)).path("space_id").asLong());
    assertEquals(12L, MAPPER.readTree(service.enforce("list_processes", list, "{\"space_id\":null}", run)).path("space_id").asLong());
    // Naming the caller's space passes unchanged.
    assertEquals("{\"space_id\":12}", service.enforce("list_processes", list, "{\"space_id\":12}", run));
    // Naming another space is refused.
    for (String refused : List.of("{\"space_id\":13}",
                                  // as is any other argument
                                  "{\"space_id\":12,\"status\":\"Request\"}")) {
      // An explicit other space, or any argument besides space_id, is refused even though listing
      // is a read.
      assertThrows(refused,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce("list_processes", list, refused, run));
    }
    // The listings with no space scope are refused under a scoped identity.
    for (String listing : List.of("get_my_requests", "get_pending_approvals")) {
      assertThrows(listing,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(listing, toolsByName.get(listing), "{}", run));
    }
  }

  /**
   * Checks an object-kind scope: the argument naming the object, the resolver that maps it to a
   * space, and the only other arguments accepted.
   */
  private static void assertObject(SimpleToolDefinition tool, String argument, String resolver, List<String> allowed) {
    SpaceScopeDeclaration scope = tool.getSpaceScope();
    assertTrue(tool.getName(), scope.isObjectKind());
    assertEquals(tool.getName(), argument, scope.getObjectArg());
    assertEquals(tool.getName(), resolver, scope.getResolver());
    assertEquals(tool.getName(), allowed, scope.getAllowedArgs() == null ? List.of() : scope.getAllowedArgs());
    // An object must be named in the input schema, or the model can't send it.
    JsonNode properties = MAPPER.readTree(tool.getInputSchema()).path("properties");
    // An object must be named in the input schema, or the model can't send it.
    assertTrue(tool.getName(), properties.has(argument));
    // And every companion argument the enforcement checks must exist too.
    allowed.forEach(name -> assertTrue(tool.getName() + " takes " + name, properties.has(name)));
  }

  /**
   * Stands in for the real resolvers, mapping ids to spaces and answering null for any id not in
   * the map.
   */
  private static SpaceScopeResolver resolver(String name, Map<String, Long> spaces) {
    return new SpaceScopeResolver() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public Long spaceOf(String objectId) {
        return spaces.get(objectId);
      }
    };
  }

  private static Map<String, SimpleToolDefinition> tools() {
    try {
      // Resolves the class output directory so the definitions file is read from the build, not
      // the source tree.
      URL classes = ProcessesMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
      URL url = new File(new File(classes.toURI()), "ai-tool-definitions.json").toURI().toURL();
      return McpToolUtils.parseToolDefinitions(url)
                         .stream()
                         .collect(Collectors.toMap(SimpleToolDefinition::getName, Function.identity()));
    } catch (Exception e) {
      throw new IllegalStateException("The processes tool definitions couldn't be read", e);
    }
  }

  /**
   * Every space-scoped write tool declares the space role its caller needs, a
   * read tool declares none, and a space admin tool requires the manager role.
   */
  @Test
  public void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    Map<String, String> roles = new HashMap<>();

    URL classes = ProcessesMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
    JsonNode definitions = MAPPER.readTree(new File(new File(classes.toURI()), "ai-tool-definitions.json"));
    for (JsonNode tool : definitions.path("tools")) {
      String name = tool.path("name").asString();
      JsonNode scope = tool.path("space_scope");
      // Tools without a space_scope object are outside the role rule.
      if (!scope.isObject()) {
        continue; // not a space-scoped tool
      }
      // A tool counts as a read only when readOnlyHint is true; a missing hint makes it a write
      // that must declare a role.
      if (tool.path("annotations").path("readOnlyHint").asBoolean(false)) {
        // A read tool declares no space role.
        assertFalse(name, scope.has("space_role"));
        continue;
      }
      // A write tool declares its space role.
      assertTrue(name, scope.has("space_role"));
      roles.put(name, scope.path("space_role").asString());
      // A space admin tool requires the manager role.
      if (scope.path("space_admin").asBoolean(false)) {
        assertEquals(name, "manager", roles.get(name));
      }
    }
    // The declared roles are exactly the expected ones.
    assertEquals(SPACE_ROLES, roles);
  }

}
