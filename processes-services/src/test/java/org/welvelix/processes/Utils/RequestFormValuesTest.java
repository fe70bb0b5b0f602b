/*
 * Checks that RequestFormValues reads a JSON text keyed by form id into a map from Long form id to
 * a map of field name to value list. fromObject does the same for an already decoded map. Every
 * malformed shape is refused with one IllegalArgumentException message key. The last test binds a
 * WorkEntity through the JSON parser and ObjectBuilder, then checks that EntityBuilder.toNewWork
 * parses its embedded form values while toWork leaves them null.
 */
package org.welvelix.processes.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.processes.rest.model.WorkEntity;
import org.welvelix.processes.rest.util.EntityBuilder;
import org.welvelix.ws.frameworks.json.impl.JsonDefaultHandler;
import org.welvelix.ws.frameworks.json.impl.JsonParserImpl;
import org.welvelix.ws.frameworks.json.impl.ObjectBuilder;
import org.junit.Test;

public class RequestFormValuesTest {

  @Test
  public void formValuesAreReadByFormAndField() {
    // The JSON key "12" comes back as 12L. The number 3 must come back as an Integer for equality
    // with List.of(3) to hold, since an Integer never equals a Long.
    Map<Long, Map<String, List<Object>>> values = RequestFormValues.parse("{\"12\": {\"reason\": [\"Holiday\"], \"days\": [3]}}");

    assertEquals(List.of("Holiday"), values.get(12L).get("reason"));
    assertEquals(List.of(3), values.get(12L).get("days"));
  }

  @Test
  public void aJsonNullIsKeptForTheForm() {
    // A JSON null is kept in the map, for a field as for a whole form
    Map<Long, Map<String, List<Object>>> values = RequestFormValues.parse("{\"12\": {\"reason\": null}, \"13\": null}");

    // containsKey is needed because get alone returns null both for a kept JSON null and for a
    // missing key.
    assertTrue(values.get(12L).containsKey("reason"));
    assertEquals(null, values.get(12L).get("reason"));
    assertTrue(values.containsKey(13L));
    assertEquals(null, values.get(13L));
  }

  @Test
  public void anEmptyArrayIsAClearAndABlankTextIsNothing() {
    // An empty array gives an empty list, which is not the same as the null kept for a JSON null.
    assertEquals(List.of(), RequestFormValues.parse("{\"12\": {\"reason\": []}}").get(12L).get("reason"));
    // A null or blank text gives an empty map instead of an exception.
    assertTrue(RequestFormValues.parse(null).isEmpty());
    assertTrue(RequestFormValues.parse(" ").isEmpty());
  }

  @Test
  public void aMalformedShapeIsRefused() {
    for (String json : List.of("not json", // not JSON
                               "[1]", // not an object
                               "{\"abc\": {}}", // not a form identifier
                               "{\"0\": {}}", // not a positive form identifier
                               "{\"12\": [1]}", // a form that is not an object
                               "{\"12\": {\"reason\": \"x\"}}")) { // a value not a list
      // The input is passed as the assertion message, so a failure names which shape was not
      // refused.
      IllegalArgumentException refusal = assertThrows(json,
                                                      IllegalArgumentException.class,
                                                      () -> RequestFormValues.parse(json));
      // Every shape gives the same message key, not a text describing the fault.
      assertEquals("processes.request.formValuesInvalid", refusal.getMessage());
    }
  }

  @Test
  public void anAgentArgumentIsReadTheSameWay() {
    // A HashMap is used because Map.of throws on a null value, and this field must hold one.
    Map<String, Object> fields = new HashMap<>();
    fields.put("reason", null);
    fields.put("days", List.of(3));

    // The form key is the string "12" here too, and it comes back as the Long 12L.
    Map<Long, Map<String, List<Object>>> values = RequestFormValues.fromObject(Map.of("12", fields));

    assertEquals(null, values.get(12L).get("reason"));
    assertEquals(List.of(3), values.get(12L).get("days"));
  }

  @Test
  public void theDrawerBodyIsBoundByTheRealProvider() throws Exception {
    // The body is bound through the JSON parser and object builder, as a
    // REST call binds it
    WorkEntity body = bind("{\"title\": \"t\", \"workFlow\": {\"id\": 7},"
                               + " \"formValues\": \"{\\\"12\\\": {\\\"reason\\\": [\\\"Holiday\\\"]}}\"}");
    // formValues is itself a JSON string inside the body, so it is escaped twice. Here its form
    // value "x" is not an object.
    WorkEntity malformed = bind("{\"title\": \"t\", \"workFlow\": {\"id\": 7}," + " \"formValues\": \"{\\\"12\\\": \\\"x\\\"}\"}");

    assertEquals(List.of("Holiday"), EntityBuilder.toNewWork(null, body).getFormValues().get(12L).get("reason"));
    // toWork returns null form values even though the body carries them.
    assertEquals(null, EntityBuilder.toWork(null, body).getFormValues());
    assertEquals("processes.request.formValuesInvalid",
                 assertThrows(IllegalArgumentException.class,
                              () -> EntityBuilder.toNewWork(null, malformed)).getMessage());
  }

  /**
   * The parser fills the handler with a JSON tree. ObjectBuilder then maps that tree onto the
   * WorkEntity fields, and its untyped result is cast back to WorkEntity.
   */
  private static WorkEntity bind(String json) throws Exception {
    JsonParserImpl parser = new JsonParserImpl();
    JsonDefaultHandler handler = new JsonDefaultHandler();
    parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), handler);
    return (WorkEntity) ObjectBuilder.createObject(WorkEntity.class, handler.getJsonObject());
  }
}
