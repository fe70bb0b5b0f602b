// Stand-in for the REST framework's binder: builds a bean from a parsed JSON object through its setters.
package org.welvelix.ws.frameworks.json.impl;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.ws.frameworks.json.JsonException;
import org.welvelix.ws.frameworks.json.value.JsonValue;

public final class ObjectBuilder {

  private ObjectBuilder() {
  }

  /**
   * A bean made with its no-arg constructor, then each member of the JSON object given to the setter of that name;
   * absent members leave the property as it is, unknown ones are ignored.
   */
  public static <T> T createObject(Class<T> type, JsonValue json) throws JsonException {
    if (json == null || json.isNull()) {
      return null;
    }
    try {
      T bean = type.getDeclaredConstructor().newInstance();
      for (Method setter : type.getMethods()) {
        String name = setter.getName();
        if (name.length() > 3 && name.startsWith("set") && setter.getParameterCount() == 1) {
          JsonValue member = json.getMembers().get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
          Object value = member == null ? null : convert(member, setter.getGenericParameterTypes()[0]);
          if (member != null && (value != null || !setter.getParameterTypes()[0].isPrimitive())) {
            setter.invoke(bean, value);
          }
        }
      }
      return bean;
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new JsonException("Can't bind " + type.getName(), e);
    }
  }

  private static Object convert(JsonValue json, Type type) throws JsonException {
    Class<?> raw = type instanceof ParameterizedType parameterized ? (Class<?>) parameterized.getRawType()
                 : type instanceof Class<?> plain ? plain : Object.class;
    Object scalar = json.getScalar();
    if (json.isNull()) {
      return null;
    } else if (Map.class.isAssignableFrom(raw)) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<String, JsonValue> member : json.getMembers().entrySet()) {
        map.put(member.getKey(), convert(member.getValue(), typeArgument(type, 1)));
      }
      return map;
    } else if (Collection.class.isAssignableFrom(raw)) {
      Collection<Object> elements = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
      for (JsonValue element : json.getElements()) {
        elements.add(convert(element, typeArgument(type, 0)));
      }
      return elements;
    } else if (raw == String.class) {
      return String.valueOf(scalar);
    } else if (scalar instanceof Number number) {
      return number(number, raw);
    } else if (scalar instanceof Boolean || raw == Object.class) {
      return scalar;
    }
    return createObject(raw, json);
  }

  private static Object number(Number number, Class<?> type) {
    if (type == int.class || type == Integer.class) {
      return number.intValue();
    } else if (type == double.class || type == Double.class) {
      return number.doubleValue();
    } else if (type == float.class || type == Float.class) {
      return number.floatValue();
    }
    return number.longValue();
  }

  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType parameterized) {
      Type[] arguments = parameterized.getActualTypeArguments();
      return arguments[Math.min(index, arguments.length - 1)];
    }
    return Object.class;
  }
}
