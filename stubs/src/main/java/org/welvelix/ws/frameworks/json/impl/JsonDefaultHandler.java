// Stand-in for the REST framework's handler that builds the tree of the parsed JSON values.
package org.welvelix.ws.frameworks.json.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.welvelix.ws.frameworks.json.JsonHandler;
import org.welvelix.ws.frameworks.json.value.JsonValue;

public class JsonDefaultHandler implements JsonHandler {

  /** The open objects and arrays, innermost first, each with the key its next member takes. */
  private final Deque<Object[]> open = new ArrayDeque<>();

  private JsonValue             root;

  public JsonValue getJsonObject() {
    return root;
  }

  @Override
  public void startObject() {
    open.push(new Object[] { JsonValue.object(), null });
  }

  @Override
  public void endObject() {
    add((JsonValue) open.pop()[0]);
  }

  @Override
  public void startArray() {
    open.push(new Object[] { JsonValue.array(), null });
  }

  @Override
  public void endArray() {
    endObject();
  }

  @Override
  public void key(String key) {
    open.peek()[1] = key;
  }

  @Override
  public void value(Object value) {
    add(JsonValue.scalar(value));
  }

  private void add(JsonValue value) {
    Object[] parent = open.peek();
    if (parent == null) {
      root = value;
    } else if (((JsonValue) parent[0]).isObject()) {
      ((JsonValue) parent[0]).getMembers().put((String) parent[1], value);
    } else {
      ((JsonValue) parent[0]).getElements().add(value);
    }
  }
}
