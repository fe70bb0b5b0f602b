/*
 * Reads and writes the translated title, description and summary of a process through the
 * translation service. The labels are keyed by this object type, the process id as text and the
 * field name. Reads fall back to the stored field for the default locale, for a null locale, for a
 * blank label and when the lookup fails. A save merges the stated labels with the stored text,
 * which becomes the default-language label, and deletes the languages whose label was cleared.
 */
package org.welvelix.processes.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.constant.ProcessCategories;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.resources.LocaleConfigService;

import io.meeds.social.translation.model.TranslationField;
import io.meeds.social.translation.service.TranslationService;

/**
 * The translations of a process's title, description and summary. The stored fields are the default language's
 * text; the other languages are labels of the translation service.
 */
public class ProcessTranslationService {

  /**
   * Also returned by the translation plugin's getObjectType, so permission checks and labels use
   * the same key.
   */
  public static final String                             OBJECT_TYPE = ProcessCategories.OBJECT_TYPE;

  public static final String                             TITLE       = "title";

  public static final String                             DESCRIPTION = "description";

  public static final String                             SUMMARY     = "summary";

  /**
   * Maps each field name to the getter of its stored text. Map.of has no fixed iteration order, so
   * saveTranslations handles the fields in an unspecified order.
   */
  private static final Map<String, Function<WorkFlow, String>> FIELDS  = Map.of(TITLE, WorkFlow::getTitle,
                                                                                DESCRIPTION, WorkFlow::getDescription,
                                                                                SUMMARY, WorkFlow::getSummary);

  private static final Log                               LOG         = ExoLogger.getLogger(ProcessTranslationService.class);

  private final TranslationService                       translationService;

  private final LocaleConfigService                      localeConfigService;

  public ProcessTranslationService(TranslationService translationService, LocaleConfigService localeConfigService) {
    this.translationService = translationService;
    this.localeConfigService = localeConfigService;
  }

  public String getTitle(WorkFlow workFlow, Locale locale) {
    return translate(workFlow, TITLE, locale);
  }

  public String getDescription(WorkFlow workFlow, Locale locale) {
    return translate(workFlow, DESCRIPTION, locale);
  }

  public String getSummary(WorkFlow workFlow, Locale locale) {
    return translate(workFlow, SUMMARY, locale);
  }

  /** Deletes the default language's labels that differ from the stored text, which is that language's text. */
  public void keepDefaultLanguage(WorkFlow workFlow) {
    Locale defaultLocale = defaultLocale();
    String objectId = String.valueOf(workFlow.getId());
    for (String field : List.of(TITLE, DESCRIPTION, SUMMARY)) {
      // If the stored title is "Leave" and the default label is "Old leave", that label is
      // deleted. An equal label is kept, and a missing one is skipped. A null stored text never
      // equals a label, so that label is deleted.
      String label = translationService.getTranslationLabel(OBJECT_TYPE, objectId, field, defaultLocale);
      if (label != null && !label.equals(FIELDS.get(field).apply(workFlow))) {
        translationService.deleteTranslationLabel(OBJECT_TYPE, objectId, field, defaultLocale);
      }
    }
  }

  /**
   * Saves the stated translations of a saved process, by field and language tag ("pt_BR" or "pt-BR"). The default
   * language keeps the stored text; a blank label removes that language's translation.
   */
  public void saveTranslations(WorkFlow workFlow, Map<String, Map<String, String>> translations) {
    // A null map states nothing. Id 0 marks an unsaved process, which has no object id to key
    // labels on.
    if (translations == null || workFlow.getId() == 0) {
      return;
    }
    Locale defaultLocale = defaultLocale();
    String objectId = String.valueOf(workFlow.getId());
    for (Map.Entry<String, Function<WorkFlow, String>> field : FIELDS.entrySet()) {
      Map<String, String> stated = translations.get(field.getKey());
      if (stated == null) {
        continue;
      }
      Map<Locale, String> labels = new LinkedHashMap<>();
      List<Locale> cleared = new ArrayList<>();
      stated.forEach((tag, label) -> {
        // The underscore is replaced so that "pt_BR" parses as the pt-BR locale.
        Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        // A blank label clears the translation, even for the default locale. A non-blank
        // default-language label is dropped because the stored text takes its place.
        if (StringUtils.isBlank(label)) {
          cleared.add(locale);
        } else if (!locale.equals(defaultLocale)) {
          labels.put(locale, label);
        }
      });
      String stored = field.getValue().apply(workFlow);
      if (StringUtils.isNotBlank(stored)) {
        labels.put(defaultLocale, stored);
      }
      if (!cleared.isEmpty()) {
        // Only locales that already have a label are deleted. If the field has no existing labels,
        // nothing is deleted.
        TranslationField existing = translationService.getTranslationField(OBJECT_TYPE, objectId, field.getKey());
        cleared.stream()
               .filter(locale -> existing != null && existing.getLabels() != null && existing.getLabels().containsKey(locale))
               .forEach(locale -> translationService.deleteTranslationLabel(OBJECT_TYPE, objectId, field.getKey(), locale));
      }
      // Saves only when a non-default label is present. For example, {fr: "Congé"} plus the stored
      // text gives size 2 > 1, so the labels are saved. The stored text alone gives size 1, so
      // nothing is saved. Without stored text, any single label is saved.
      if (labels.size() > (labels.containsKey(defaultLocale) ? 1 : 0)) {
        try {
          translationService.saveTranslationLabels(OBJECT_TYPE, objectId, field.getKey(), labels, false);
        } catch (ObjectNotFoundException e) {
          // Turned into an unchecked exception, so the caller gets no checked exception to handle.
          throw new IllegalStateException("The translations of process " + objectId + " couldn't be saved", e);
        }
      }
    }
  }

  public void deleteTranslations(long workFlowId) {
    try {
      translationService.deleteTranslationLabels(OBJECT_TYPE, String.valueOf(workFlowId));
    } catch (ObjectNotFoundException e) {
      // A process without labels is not an error here; the exception is logged and dropped.
      LOG.debug("Process {} had no translations to delete", workFlowId, e);
    }
  }

  private String translate(WorkFlow workFlow, String field, Locale locale) {
    String stored = FIELDS.get(field).apply(workFlow);
    // Returns the stored text with no lookup.
    if (locale == null || locale.equals(defaultLocale())) {
      return stored;
    }
    try {
      String label = translationService.getTranslationLabel(OBJECT_TYPE, String.valueOf(workFlow.getId()), field, locale);
      return StringUtils.isBlank(label) ? stored : label;
    } catch (RuntimeException e) {
      LOG.debug("The {} of process {} couldn't be translated", field, workFlow.getId(), e);
      return stored;
    }
  }

  private Locale defaultLocale() {
    // Read on each call rather than kept in a field.
    return localeConfigService.getDefaultLocaleConfig().getLocale();
  }
}
