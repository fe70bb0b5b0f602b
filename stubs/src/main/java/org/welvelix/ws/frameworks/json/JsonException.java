// Stand-in for the REST framework's checked JSON error.
package org.welvelix.ws.frameworks.json;

public class JsonException extends Exception {

  private static final long serialVersionUID = 1L;

  public JsonException(String message, Throwable cause) {
    super(message, cause);
  }
}
