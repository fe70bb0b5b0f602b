// Stand-in for the REST framework's parsed JSON value: an object, an array, a string, a number, a boolean or null.
package org.welvelix.ws.frameworks.json.value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonValue {

  private final Object value;

  private JsonValue(Object value) {
    this.value = value;
  }

  public static JsonValue object() {
    return new JsonValue(new LinkedHashMap<String, JsonValue>());
  }

  public static JsonValue array() {
    return new JsonValue(new ArrayList<JsonValue>());
  }

  public static JsonValue scalar(Object value) {
    return new JsonValue(value);
  }

  public boolean isObject() {
    return value instanceof Map;
  }

  public boolean isNull() {
    return value == null;
  }

  /** The members of an object, in their order. */
  @SuppressWarnings("unchecked")
  public Map<String, JsonValue> getMembers() {
    return isObject() ? (Map<String, JsonValue>) value : Map.of();
  }

  /** The elements of an array. */
  @SuppressWarnings("unchecked")
  public List<JsonValue> getElements() {
    return value instanceof List ? (List<JsonValue>) value : List.of();
  }

  /** A scalar's value: a String, a Long, a Double, a Boolean or null. */
  public Object getScalar() {
    return value;
  }
}
