package org.welvelix.processes.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * The form values of a request: by form id, then by field name, the list of the field's values. A null list or form
 * is kept as stated, an empty list clears the field.
 */
public final class RequestFormValues {

  /** The i18n key of the refusal of malformed values. */
  public static final String     INVALID = "processes.request.formValuesInvalid";

  private static final JsonMapper MAPPER  = JsonMapper.builder().build();

  private RequestFormValues() {
  }

  /** Reads the values of a JSON object; null or blank text states none. */
  public static Map<Long, Map<String, List<Object>>> parse(String json) {
    if (StringUtils.isBlank(json)) {
      return new LinkedHashMap<>();
    }
    try {
      return fromObject(MAPPER.readValue(json, Object.class));
    } catch (JacksonException e) {
      throw new IllegalArgumentException(INVALID, e);
    }
  }

  /** Reads the values of an already decoded JSON object (a map by form id), such as an agent's argument. */
  public static Map<Long, Map<String, List<Object>>> fromObject(Object value) {
    Map<Long, Map<String, List<Object>>> forms = new LinkedHashMap<>();
    if (value == null) {
      return forms;
    }
    if (!(value instanceof Map<?, ?> statedForms)) {
      throw new IllegalArgumentException(INVALID);
    }
    for (Map.Entry<?, ?> form : statedForms.entrySet()) {
      forms.put(formId(form.getKey()), form.getValue() == null ? null : fields(form.getValue()));
    }
    return forms;
  }

  private static long formId(Object key) {
    String id = String.valueOf(key);
    if (!id.matches("\\d{1,18}") || Long.parseLong(id) <= 0) {
      throw new IllegalArgumentException(INVALID);
    }
    return Long.parseLong(id);
  }

  private static Map<String, List<Object>> fields(Object form) {
    if (!(form instanceof Map<?, ?> statedFields)) {
      throw new IllegalArgumentException(INVALID);
    }
    Map<String, List<Object>> fields = new LinkedHashMap<>();
    for (Map.Entry<?, ?> field : statedFields.entrySet()) {
      if (field.getValue() != null && !(field.getValue() instanceof List<?>)) {
        throw new IllegalArgumentException(INVALID);
      }
      fields.put(String.valueOf(field.getKey()), field.getValue() == null ? null : new ArrayList<>((List<?>) field.getValue()));
    }
    return fields;
  }
}
