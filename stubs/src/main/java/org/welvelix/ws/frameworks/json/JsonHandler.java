// Stand-in for the REST framework's receiver of the events of a JSON parse.
package org.welvelix.ws.frameworks.json;

public interface JsonHandler {

  void startObject();

  void endObject();

  void startArray();

  void endArray();

  void key(String key);

  /** A String, a Long, a Double, a Boolean or null. */
  void value(Object value);
}
