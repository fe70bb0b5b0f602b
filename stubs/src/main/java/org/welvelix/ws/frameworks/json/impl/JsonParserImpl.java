// Stand-in for the REST framework's JSON parser: hands the events of a JSON text to a handler.
package org.welvelix.ws.frameworks.json.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.welvelix.ws.frameworks.json.JsonException;
import org.welvelix.ws.frameworks.json.JsonHandler;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.json.JsonFactory;

public class JsonParserImpl {

  private static final JsonFactory FACTORY = new JsonFactory();

  public void parse(InputStream input, JsonHandler handler) throws JsonException {
    parse(new InputStreamReader(input, StandardCharsets.UTF_8), handler);
  }

  public void parse(Reader reader, JsonHandler handler) throws JsonException {
    try (JsonParser parser = FACTORY.createParser(reader)) {
      for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
        switch (token) {
        case START_OBJECT -> handler.startObject();
        case END_OBJECT -> handler.endObject();
        case START_ARRAY -> handler.startArray();
        case END_ARRAY -> handler.endArray();
        case PROPERTY_NAME -> handler.key(parser.currentName());
        case VALUE_NUMBER_INT -> handler.value(parser.getLongValue());
        case VALUE_NUMBER_FLOAT -> handler.value(parser.getDoubleValue());
        case VALUE_TRUE, VALUE_FALSE -> handler.value(parser.getBooleanValue());
        case VALUE_NULL -> handler.value(null);
        default -> handler.value(parser.getString());
        }
      }
    } catch (JacksonException e) {
      throw new JsonException("Malformed JSON: " + e.getOriginalMessage(), e);
    }
  }
}
