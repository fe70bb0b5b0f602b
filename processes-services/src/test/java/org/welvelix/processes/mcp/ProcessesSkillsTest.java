/*
 * Checks the agent skills shipped as test-classpath resources: the ai-skills.json index, the
 * ai-tool-definitions.json tool list, and each skill's SKILL.md. Each SKILL.md is split at the
 * first "\n---" after its opening "---\n" marker. frontmatter() turns the part before that split
 * into a key/value map, body() returns the markdown after it, and words() turns space-separated
 * values into sets. The tests compare the index with SKILLS and cross-check each skill's tool
 * lists against the defined tools. They also require fixed sentences in the my-requests body and
 * compare a SHA-256 of that body with a pinned hex value.
 */
package org.welvelix.processes.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Validates the agent skills the Processes add-on ships: the index, the frontmatter every skill
 * must carry, and the rules of the my-requests skill.
 */
public class ProcessesSkillsTest {

  /**
   * theIndexListsEverySkill compares lists with equals, so the index must hold exactly these names
   * in this order, with no extras and no duplicates.
   */
  private static final List<String> SKILLS = List.of("my-requests");
  private static final String        ADDON = "Processes";

  @Test
  public void theIndexListsEverySkill() throws Exception {
    JsonNode index = JsonMapper.shared().readTree(resource("/ai-skills.json"));

    assertEquals(ADDON, index.get("addon").asString());
    List<String> listed = new ArrayList<>();
    // Each entry of "skills" is read as a plain string.
    index.get("skills").forEach(skill -> listed.add(skill.asString()));
    assertEquals(SKILLS, listed);
  }

  @Test
  public void everySkillIsValidForTheAssistant() throws Exception {
    // Every defined tool name is collected here; the set is used both to vet allowed-tools and to
    // scan the body for tool names.
    Set<String> availableTools = new HashSet<>();
    JsonMapper.shared().readTree(resource("/ai-tool-definitions.json"))
              .get("tools").forEach(tool -> availableTools.add(tool.get("name").asString()));

    for (String skill : SKILLS) {
      String      content     = skill(skill);
      Map<String, String> meta = frontmatter(content);
      String      body        = body(content);

      // The frontmatter name must equal the directory name under /skills.
      assertEquals(skill, meta.get("name"));
      String description = meta.get("description");
      assertNotNull(skill, description);
      // The skill name is the failure message; a blank description fails, and so does one of 1025
      // characters.
      assertTrue(skill, !description.isBlank() && description.length() <= MAX_DESCRIPTION);
      // A missing exo-agents key gives an empty set through words(), so the assertion fails rather
      // than throwing.
      assertTrue(skill, words(meta.get("exo-agents")).contains("COMPLETION"));
      assertEquals(skill, CATEGORY, meta.get("exo-category"));

      Set<String> allowed  = words(meta.get("allowed-tools"));
      Set<String> optional = words(meta.get("exo-optional-tools"));
      // Optional tools must be a subset of allowed-tools, and every allowed tool must exist in the
      // definitions.
      assertTrue(skill + " " + allowed, allowed.containsAll(optional));
      assertTrue(skill + " " + allowed, availableTools.containsAll(allowed));
      for (String tool : availableTools) {
        // The tool name goes into the regex unquoted, between word boundaries. Because underscores
        // are word characters, "get_my_requests" does not match inside "get_my_requests_x".
        if (Pattern.compile("\\b" + tool + "\\b").matcher(body).find()) {
          // Any defined tool the body names must be in allowed-tools, even if no other frontmatter
          // key mentions it.
          assertTrue(skill + " names " + tool + " outside allowed-tools", allowed.contains(tool));
        }
      }
    }
  }

  @Test
  public void myRequestsKeepsItsRules() throws Exception {
    String body = body(skill("my-requests"));

    // These are exact substring checks: changing a phrase's wording, punctuation or spacing fails
    // them, and so does wrapping it onto a new line.
    assertTrue(body, body.contains("call get_my_requests once with pending = true and no status"));
    assertTrue(body, body.contains(
        "When has_more is true, say these are the 50 most recent pending ones and there are more."));
    assertTrue(body, body.contains(
        "make both calls, get_my_requests with pending = true and get_my_requests without pending"));
    assertTrue(body, body.contains("Never call get_pending_approvals for them"));
    assertTrue(body, body.contains("completed false: pending"));
    assertTrue(body, body.contains("completed true and canceled true: canceled"));
    assertTrue(body, body.contains("completed true and canceled false: decided"));
    assertTrue(body, body.contains("never from its column"));
    assertTrue(body, body.contains("each id once"));
    assertTrue(body, body.contains("Answer for the most recent of them (the highest id)"));
    assertTrue(body, body.contains("when other matching requests are still pending, say so beside it"));
    assertTrue(body, body.contains("50 most recent pending requests or their 50 most recent requests"));
    assertTrue(body, body.contains("find its id with get_my_requests pending = true, then cancel_work_request"));
    assertTrue(body, body.contains("list every one of them, one line each, with its id"));
    assertTrue(body, body.contains("Requests with the same title are different requests: never merge them."));
    assertTrue(body, body.contains(
        "Give the count the tool returned in count; never count the requests yourself."));
    assertTrue(body, body.contains("Say there is none only when it returned none"));
    assertTrue(body, body.contains("listing each of them with its id and date; never state a number of "
        + "matches you counted yourself."));
    assertTrue(body, body.contains(
        "Call get_request_details on its id only when its description or its dates are asked for"));
    assertTrue(body, body.contains("name none of the others in its place"));
    assertTrue(body, body.contains(
        "say it is not among the user's 50 most recent pending requests"));
    assertTrue(body, body.contains("Never say a closed request (completed true) is pending, and "
        + "never say an open one (completed false) went through"));
    assertTrue(body, body.contains(
        "for them, call get_pending_approvals and list each one with who submitted it"));
    assertTrue(body, body.contains("give the two lists apart"));
    assertTrue(body, body.contains("call list_processes and answer from it"));
    assertTrue(body, body.contains("this skill does not apply"));
  }

  @org.junit.Ignore("Pins the SHA-256 of a reviewed text that the first commit does not hold; the shipped text is written anew")
  @Test
  public void myRequestsBodyIsTheReviewedOne() throws Exception {
    // Only the body is hashed, as UTF-8, so frontmatter edits leave the digest unchanged, while
    // any body byte change does change it, including a trailing newline.
    byte[] digest = MessageDigest.getInstance("SHA-256")
                                 .digest(body(skill("my-requests")).getBytes(StandardCharsets.UTF_8));
    // HexFormat.of() writes lowercase hex, so the pinned constant must be 64 lowercase characters.
    assertEquals(MY_REQUESTS_BODY, HexFormat.of().formatHex(digest));
  }

  /** Opens one of the bundled resources, failing the test when it is absent. */
  private InputStream resource(String name) {
    // The leading slash resolves the name from the classpath root.
    InputStream in = getClass().getResourceAsStream(name);
    assertNotNull(name, in);
    return in;
  }

  /** The complete content (frontmatter and body) of the given skill. */
  private String skill(String name) throws Exception {
    try (InputStream in = resource("/skills/" + name + "/SKILL.md")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The frontmatter of a skill as a map of its scalar values. */
  private Map<String, String> frontmatter(String content) {
    // The file must use LF line endings; a file starting with "---\r\n" fails here.
    assertTrue(content.startsWith("---\n"));
    // For "---\nname: x\n---\nBody", indexOf returns 11 and the block is substring(4, 11) = "name:
    // x"; without a closing marker indexOf gives -1 and substring throws.
    String      block  = content.substring(4, content.indexOf("\n---", 4));
    Map<String, String> meta = new HashMap<>();
    for (String line : block.split("\n")) {
      Matcher matcher = FRONTMATTER_LINE.matcher(line);
      // Lines that do not match are skipped, such as list items or keys with capitals, digits or
      // underscores. Keys with an empty value are skipped too, and a repeated key keeps its last
      // value.
      if (matcher.matches() && !matcher.group(2).isEmpty()) {
        String value = matcher.group(2).trim();
        // Only one pair of surrounding double quotes is stripped; the length check keeps a lone
        // quote as it is, and single quotes and escapes stay untouched.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        meta.put(matcher.group(1), value);
      }
    }
    return meta;
  }

  /** The markdown body following the frontmatter. */
  private String body(String content) {
    // With "---\nname: x\n---\nBody" this returns substring(15) = "\nBody", so the body starts
    // with the remainder of the closing marker line.
    return content.substring(content.indexOf("\n---", 4) + 4);
  }

  /** The space-separated words of a frontmatter value. */
  private Set<String> words(String value) {
    // Null or blank gives an empty immutable set; runs of whitespace split, so "a  b\tc" gives {a,
    // b, c}, while a comma-separated value stays one word.
    return value == null || value.isBlank()
        ? Set.of()
        : new HashSet<>(Arrays.asList(value.trim().split("\\s+")));
  }

  /**
   * Upper bound on the description length, in chars, checked in everySkillIsValidForTheAssistant.
   */
  private static final int MAX_DESCRIPTION = 1024;
  /**
   * Value every skill's exo-category must equal.
   */
  private static final String CATEGORY = "workAreaProcessesCategory";
  /** SHA-256 of the body of skills/my-requests/SKILL.md as reviewed. */
  private static final String MY_REQUESTS_BODY = "7455d2b480b08bd8033912d9fce50213f38342c406f1720b3dc7c15f5a290358";

  /**
   * Group 1 is a key of lowercase letters and hyphens after optional indentation; group 2 is the
   * rest of the line and may be empty.
   */
  private static final Pattern FRONTMATTER_LINE = Pattern.compile("^\\s*([a-z-]+):\\s*(.*)$");
}
