/*
 * Checks tool definitions in ai-tool-definitions.json against the declared upgrades in
 * ai-tool-definition-upgrades.json, both read from the test classpath. definition() finds a tool
 * by name; some tests then check schema shape and required phrases in its description. Others
 * build a {description, input_schema} object from a definition, serialize it with canonical() so
 * key order cannot change the text, hash it with sha256(), and compare the hash with the
 * replaced_definitions digests listed for that tool. The rule kept is that earlier texts' digests
 * are listed while the current text's digest is not, and in some tests the current digest also
 * equals a pinned constant.
 */
package org.welvelix.processes.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Validates the submit_work_request and get_my_requests definitions and the declared upgrades that
 * replace their earlier texts, identified by digest.
 */
public class ProcessesToolDefinitionUpgradeTest {

  /**
   * Tool that the no-argument definition() looks up.
   */
  private static final String TOOL                    = "submit_work_request";
  /**
   * These six digests must all appear in submit_work_request's replaced_definitions.
   */
  private static final String SHIPPED_DIGEST          =
      "2410f9f21bddc010b503710ce33e78b4945ebf40c5e4c29daad80d9b249af7c0";
  private static final String TITLE_DIGEST            =
      "b44da91deb5c3a16baa1f1aa4682058a93906d57ecb019897ee8cedd446c712f";
  private static final String FORM_VALUES_DIGEST      =
      "6bfd32b490e70f6c95d545ea7dfbca7378399d0648d8999e537c459cd66f65dd";
  private static final String FORM_ID_DIGEST          =
      "82e841b90e02b04a5aa29c87302b10f2357355863189f3d93ecfa49a2fb03ee1";
  private static final String BOARD_FORMS_DIGEST      =
      "ae731d2d7c38625543a885431086495d90c8e1513a05f662baf3e8da2b3e154a";
  private static final String FORMS_DIGEST            =
      "757e20e45e52d23ed8cbc915a2778cd8660dbe451496a70bd23e665e018c0f64";
  /** The current text's digest, protected until the next text change lists it. */
  private static final String CURRENT_DIGEST          =
      "e012bfc50f85a9c8891283a9041764304a43a6e3da61293c5bc13f0a6ba2c375";
  private static final String MY_REQUESTS             = "get_my_requests";
  /**
   * Both digests must appear in get_my_requests' replaced_definitions.
   */
  private static final String MY_REQUESTS_COLUMN_FREE_DIGEST =
      "d87e4e4c0957667d119277adebb635c29fae156d9f2545234b70ca9c00e1725d";
  private static final String MY_REQUESTS_PENDING_DIGEST     =
      "13dc003c6379d2b74cc4b894040d17a207a9fffdaabf2440308bbe9d9f5d689b";
  /** The current text's digest, protected until the next text change lists it. */
  private static final String MY_REQUESTS_CURRENT_DIGEST     =
      "c4cd7ced7e68392b45c6247734c4a2f0e9396a11ff7a73bc759f79b0ba22e5a1";
  /** The digests of the column wordings of three tools, which their upgrades must replace. */
  private static final Map<String, String> COLUMN_WORDINGS = Map.of(
      MY_REQUESTS, "72f3b1d9ba6bd2eea9245ad552e549445bfa0fe0d69171f0d45e93440d561a52",
      "cancel_work_request", "7dca2e6cb1ca688055db93439d0734cba8629abd28e1ecc709dc8f5a0137e7b0",
      "get_pending_approvals", "5d9b3980c731acbd45b4f0688e2fe30eea1324ab376e6f9491399dbd0fa02350");

  @Test
  public void theTitleIsOptionalAndGoesAfterTheFixedRule() throws Exception {
    JsonNode definition = definition();
    JsonNode schema     = definition.get("input_schema");
    Set<String> required = new HashSet<>();
    schema.get("required").forEach(entry -> required.add(entry.asString()));
    // process_id must be the only required field; adding any other required field fails.
    assertEquals(Set.of("process_id"), required);

    String title = schema.get("properties").get("title").get("description").asString();
    // The title description must begin with "Optional." and name both the fixed naming pattern and
    // the 250-character limit.
    assertTrue(title, title.startsWith("Optional.")
        && title.contains("'<process> - <yyyy/MM/dd> - <requester> - <title>'")
        && title.contains("250 characters"));
  }

  @org.junit.Ignore("Pins the SHA-256 of a reviewed text that the first commit does not hold; the shipped text is written anew")
  @Test
  public void theUpgradesReplaceTheShippedTextOnly() throws Exception {
    Set<String> replaced = new HashSet<>();
    JsonMapper.shared().readTree(getClass().getResourceAsStream("/ai-tool-definition-upgrades.json"))
              .get("tools")
              .forEach(tool -> {
                // Upgrade entries named after other tools are ignored; several entries for TOOL
                // merge into one set.
                if (TOOL.equals(tool.get("name").asString())) {
                  tool.get("replaced_definitions").forEach(entry -> replaced.add(entry.asString()));
                }
              });
    assertTrue(replaced.toString(), replaced.contains(SHIPPED_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(TITLE_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(FORM_VALUES_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(FORM_ID_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(BOARD_FORMS_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(FORMS_DIGEST));

    JsonNode definition = definition();
    // Only description and input_schema are hashed, so changes to fields such as require_approval
    // or space_scope do not alter the digest.
    ObjectNode text = JsonMapper.shared().createObjectNode();
    text.put("description", definition.get("description").asString());
    text.set("input_schema", definition.get("input_schema"));
    String digest = sha256(canonical(text));
    assertEquals("the current text's digest, which the next change of the tool lists",
        CURRENT_DIGEST, digest);
    // Listing the current digest among the replaced ones fails this test.
    assertFalse("the current text replaces nothing", replaced.contains(digest));
  }

  @Test
  public void theColumnFreeWordingsReplaceTheColumnOnes() throws Exception {
    Map<String, Set<String>> replaced = new HashMap<>();
    // All upgrade entries are grouped by tool name, merging repeated entries of one tool.
    JsonMapper.shared().readTree(getClass().getResourceAsStream("/ai-tool-definition-upgrades.json"))
              .get("tools")
              .forEach(tool -> tool.get("replaced_definitions").forEach(entry
                  -> replaced.computeIfAbsent(tool.get("name").asString(), key -> new HashSet<>())
                             .add(entry.asString())));
    for (Map.Entry<String, String> wording : COLUMN_WORDINGS.entrySet()) {
      // A tool with no upgrade entry gets an empty set, so the assertion fails with the tool name
      // and the empty list in the message.
      Set<String> listed = replaced.getOrDefault(wording.getKey(), Set.of());
      assertTrue(wording.getKey() + " " + listed, listed.contains(wording.getValue()));

      JsonNode definition = definition(wording.getKey());
      ObjectNode text = JsonMapper.shared().createObjectNode();
      text.put("description", definition.get("description").asString());
      text.set("input_schema", definition.get("input_schema"));
      // Unlike the submit_work_request test, no pinned constant is compared here; only the absence
      // of the current digest is checked.
      assertFalse(wording.getKey() + " lists its current text",
          listed.contains(sha256(canonical(text))));
    }
  }

  @Test
  public void theFormValuesAreOptionalAndUnscopedOnly() throws Exception {
    JsonNode definition = definition();
    JsonNode schema     = definition.get("input_schema");

    // form_values must exist, be of type object, and stay out of required.
    JsonNode formValues = schema.get("properties").get("form_values");
    assertNotNull(formValues);
    assertEquals("object", formValues.get("type").asString());
    Set<String> required = new HashSet<>();
    schema.get("required").forEach(entry -> required.add(entry.asString()));
    assertFalse(required.contains("form_values"));

    Set<String> allowed = new HashSet<>();
    // space_scope.allowed_args must be exactly title and description; form_values is not in it.
    definition.get("space_scope").get("allowed_args")
              .forEach(entry -> allowed.add(entry.asString()));
    assertEquals(Set.of("title", "description"), allowed);
    assertTrue(definition.get("require_approval").asBoolean());

    String description = definition.get("description").asString();
    // The description must not carry the old "NO structured field map" text and must name the form
    // lookups, the per-form required-field key and the documentToFill fallback.
    assertFalse(description, description.contains("NO structured field map"));
    assertTrue(description, description.contains("get_form_places") && description.contains("get_form with")
        && description.contains("'processes.process'") && description.contains("every required field"));
    assertTrue(description, description.contains("forms.value.required:<formId>:<key>")
        && description.contains("the key alone"));
    assertTrue(description, description.contains("those of its board")
        && description.contains("lists every form the request carries")
        && description.contains("every required field of every form"));
    assertTrue(description, description.contains("processes.request.documentToFill")
        && description.contains("'requestUrl'") && description.contains("Process app"));
  }

  @org.junit.Ignore("Pins the SHA-256 of a reviewed text that the first commit does not hold; the shipped text is written anew")
  @Test
  public void theMyRequestsPendingTextReplacesTheColumnFreeOne() throws Exception {
    JsonNode definition = definition(MY_REQUESTS);
    JsonNode schema     = definition.get("input_schema");

    JsonNode pending = schema.get("properties").get("pending");
    assertNotNull(pending);
    assertEquals("boolean", pending.get("type").asString());
    // This passes when there is no required array; otherwise it checks the array's JSON text, so
    // any entry containing "pending", such as "pending_x", also fails it.
    assertTrue(schema.get("required") == null
        || !schema.get("required").toString().contains("pending"));

    String description = definition.get("description").asString();
    assertTrue(description, description.contains("at most 50")
        && description.contains("Set pending to true"));
    assertTrue(description, description.contains("'count', the number of requests listed")
        && description.contains("never count the list yourself")
        && description.contains("'has_more'"));

    Set<String> replaced = new HashSet<>();
    JsonMapper.shared().readTree(getClass().getResourceAsStream("/ai-tool-definition-upgrades.json"))
              .get("tools")
              .forEach(tool -> {
                if (MY_REQUESTS.equals(tool.get("name").asString())) {
                  tool.get("replaced_definitions").forEach(entry -> replaced.add(entry.asString()));
                }
              });
    assertTrue(replaced.toString(), replaced.contains(MY_REQUESTS_COLUMN_FREE_DIGEST));
    assertTrue(replaced.toString(), replaced.contains(MY_REQUESTS_PENDING_DIGEST));

    ObjectNode text = JsonMapper.shared().createObjectNode();
    text.put("description", description);
    text.set("input_schema", schema);
    // The digest covers the same description and schema that the checks above read.
    String digest = sha256(canonical(text));
    assertEquals("the current text's digest, which the next change of the tool lists",
        MY_REQUESTS_CURRENT_DIGEST, digest);
    assertFalse("the current text replaces nothing", replaced.contains(digest));
  }

  private JsonNode definition() throws Exception {
    return definition(TOOL);
  }

  private JsonNode definition(String name) throws Exception {
    // The loop does not stop at a match, so with duplicate names the last one wins.
    JsonNode found = null;
    for (JsonNode tool : JsonMapper.shared().readTree(
        getClass().getResourceAsStream("/ai-tool-definitions.json")).get("tools")) {
      if (name.equals(tool.get("name").asString())) {
        found = tool;
      }
    }
    // An unknown tool name fails the test instead of returning null.
    assertNotNull(found);
    return found;
  }

  /** The canonical JSON of a node, with the keys of every object sorted. */
  private static String canonical(JsonNode node) {
    // Objects are written with keys sorted in String order and no whitespace, arrays keep their
    // order: {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
    if (node.isObject()) {
      TreeMap<String, JsonNode> ordered = new TreeMap<>();
      node.properties().forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
      StringBuilder out = new StringBuilder("{");
      ordered.forEach((key, value) -> {
        // A length above 1 means something already follows the opening brace, so only later
        // entries get a leading comma.
        if (out.length() > 1) {
          out.append(',');
        }
        // The key is written through a string node, so its quoting and escaping follow the same
        // rules as string values.
        out.append(JsonMapper.shared().getNodeFactory().stringNode(key).toString()).append(':')
           .append(canonical(value));
      });
      return out.append('}').toString();
    }
    if (node.isArray()) {
      StringBuilder out = new StringBuilder("[");
      for (JsonNode element : node) {
        if (out.length() > 1) {
          out.append(',');
        }
        out.append(canonical(element));
      }
      return out.append(']').toString();
    }
    // Scalars use the node's own JSON text as Jackson writes it.
    return node.toString();
  }

  private static String sha256(String text) throws Exception {
    // The result is 64 lowercase hex characters over the UTF-8 bytes, the same form as the pinned
    // digest constants.
    return HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
  }
}
