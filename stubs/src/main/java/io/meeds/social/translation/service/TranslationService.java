// Stand-in for the social translations, in memory: labels of an object's fields by locale, for the object types
// that a plugin declares.
package io.meeds.social.translation.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.exception.ObjectNotFoundException;

import io.meeds.social.translation.model.TranslationField;
import io.meeds.social.translation.plugin.TranslationPlugin;

public class TranslationService {

  private final Map<String, TranslationPlugin>   plugins = new ConcurrentHashMap<>();

  /** Labels by "type/id/field". */
  private final Map<String, Map<Locale, String>> labels  = new ConcurrentHashMap<>();

  public void addPlugin(TranslationPlugin plugin) {
    plugins.put(plugin.getObjectType(), plugin);
  }

  public TranslationField getTranslationField(String objectType, String objectId, String fieldName) {
    TranslationField field = new TranslationField();
    field.setLabels(new HashMap<>(labels.getOrDefault(key(objectType, objectId, fieldName), Map.of())));
    return field;
  }

  public String getTranslationLabel(String objectType, String objectId, String fieldName, Locale locale) {
    return labels.getOrDefault(key(objectType, objectId, fieldName), Map.of()).get(locale);
  }

  public void saveTranslationLabel(String objectType, String objectId, String fieldName, Locale locale, String label) {
    labels.computeIfAbsent(key(objectType, objectId, fieldName), k -> new ConcurrentHashMap<>()).put(locale, label);
  }

  /** Replaces the labels of a field; an object type without plugin is refused. */
  public void saveTranslationLabels(String objectType, String objectId, String fieldName, Map<Locale, String> fieldLabels,
                                    boolean checkPermission) throws ObjectNotFoundException {
    checkType(objectType);
    labels.put(key(objectType, objectId, fieldName), new ConcurrentHashMap<>(fieldLabels));
  }

  public void deleteTranslationLabel(String objectType, String objectId, String fieldName, Locale locale) {
    labels.getOrDefault(key(objectType, objectId, fieldName), new HashMap<>()).remove(locale);
  }

  public void deleteTranslationLabels(String objectType, String objectId) throws ObjectNotFoundException {
    checkType(objectType);
    labels.keySet().removeIf(k -> k.startsWith(objectType + "/" + objectId + "/"));
  }

  private void checkType(String objectType) throws ObjectNotFoundException {
    if (!plugins.containsKey(objectType)) {
      throw new ObjectNotFoundException("No translation plugin for " + objectType);
    }
  }

  private static String key(String objectType, String objectId, String fieldName) {
    return objectType + "/" + objectId + "/" + fieldName;
  }
}
