package org.welvelix.processes.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** Reads the form values of a request: field values (lists) by field name, by form id. */
public final class RequestFormValues {

  public static final String INVALID = "processes.request.formValuesInvalid";

  private RequestFormValues() {
  }

  /**
   * Reads already decoded values (a map of form ids to maps of field names to lists); a null form or field is kept
   * as null, null gives an empty map.
   *
   * @throws IllegalArgumentException {@link #INVALID} for any other shape or a form id that is no positive number
   */
  public static Map<Long, Map<String, List<Object>>> fromObject(Object value) {
    Map<Long, Map<String, List<Object>>> values = new LinkedHashMap<>();
    if (value == null) {
      return values;
    }
    if (!(value instanceof Map<?, ?> forms)) {
      throw new IllegalArgumentException(INVALID);
    }
    for (Map.Entry<?, ?> form : forms.entrySet()) {
      values.put(formId(form.getKey()), form.getValue() == null ? null : fields(form.getValue()));
    }
    return values;
  }

  private static long formId(Object key) {
    try {
      long formId = key instanceof String text && StringUtils.isNumeric(text) ? Long.parseLong(text) : 0;
      if (formId > 0) {
        return formId;
      }
    } catch (NumberFormatException e) {
      // refused below
    }
    throw new IllegalArgumentException(INVALID);
  }

  private static Map<String, List<Object>> fields(Object form) {
    if (!(form instanceof Map<?, ?> fields)) {
      throw new IllegalArgumentException(INVALID);
    }
    Map<String, List<Object>> values = new LinkedHashMap<>();
    for (Map.Entry<?, ?> field : fields.entrySet()) {
      Object value = field.getValue();
      if (!(field.getKey() instanceof String name) || value != null && !(value instanceof List<?>)) {
        throw new IllegalArgumentException(INVALID);
      }
      values.put(name, value == null ? null : new ArrayList<>((List<?>) value));
    }
    return values;
  }
}
