/*
 * Tests the service that reads, saves and deletes process translations through a mocked social
 * translation service, with English as the default locale. Reads return the label for another
 * language, and fall back to the stored field when that label is blank, missing or unreadable, or
 * when the locale is the default one. Saves tie the default language to the stored field value,
 * turn locale keys into tags, drop or delete blank labels and skip unsaved processes. Deletes
 * absorb ObjectNotFoundException.
 */
package org.welvelix.processes.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.social.translation.model.TranslationField;
import io.meeds.social.translation.service.TranslationService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.LocaleConfigService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Tests the process translation service, and in particular the cleanup of the default language.
 */
@ExtendWith(MockitoExtension.class)
class ProcessTranslationServiceTest {

  @Mock
  private TranslationService   translationService;

  @Mock
  private LocaleConfigService  localeConfigService;

  @Mock
  private LocaleConfig         defaultLocaleConfig;

  private ProcessTranslationService processTranslationService;

  @BeforeEach
  void setUp() {
    // These stubs are lenient because only some tests reach the default locale; under strict
    // stubbing, an unused stub fails the test.
    lenient().when(localeConfigService.getDefaultLocaleConfig()).thenReturn(defaultLocaleConfig);
    lenient().when(defaultLocaleConfig.getLocale()).thenReturn(Locale.ENGLISH);

    // The service is built directly with the two mocks, so each test drives it without a
    // container.
    processTranslationService = new ProcessTranslationService(translationService, localeConfigService);
  }

  @Test
  void aReaderInAnotherLanguageGetsItsTranslationOrTheStoredText() {
    WorkFlow workFlow = workFlow();
    // Three French cases: a real label wins ("Congés"), while a blank label (" ") and a null one
    // fall back to the stored description and summary.
    when(translationService.getTranslationLabel("process", "9", "title", Locale.FRENCH)).thenReturn("Congés");
    when(translationService.getTranslationLabel("process", "9", "description", Locale.FRENCH)).thenReturn(" ");
    when(translationService.getTranslationLabel("process", "9", "summary", Locale.FRENCH)).thenReturn(null);

    assertEquals("Congés", processTranslationService.getTitle(workFlow, Locale.FRENCH));
    assertEquals("Ask for leave", processTranslationService.getDescription(workFlow, Locale.FRENCH));
    assertEquals("Leave rules", processTranslationService.getSummary(workFlow, Locale.FRENCH));
  }

  @Test
  void aReaderInTheDefaultLanguageGetsTheStoredText() {
    WorkFlow workFlow = workFlow();

    // English matches the default locale stubbed in setUp, and a null locale is treated the same
    // way. The never() check shows that neither reaches the translation service.
    assertEquals("Leave", processTranslationService.getTitle(workFlow, Locale.ENGLISH));
    assertEquals("Leave", processTranslationService.getTitle(workFlow, null));
    verify(translationService, never()).getTranslationLabel(anyString(), anyString(), anyString(), any(Locale.class));
  }

  @Test
  void anUnreadableTranslationLeavesTheStoredText() {
    // A failure while reading the label, here an IllegalStateException, is swallowed and the
    // stored title is returned.
    when(translationService.getTranslationLabel("process", "9", "title", Locale.FRENCH))
                                                                                        .thenThrow(new IllegalStateException("no plugin"));

    assertEquals("Leave", processTranslationService.getTitle(workFlow(), Locale.FRENCH));
  }

  @Test
  void aSaveRemovesAStaleDefaultLanguageTranslationOnly() throws Exception {
    // Stored English labels are compared with the fields of workFlow(). "Old leave" differs from
    // "Leave" and is deleted, "Ask for leave" equals the description and stays, and a null label
    // leaves nothing to delete.
    when(translationService.getTranslationLabel("process", "9", "title", Locale.ENGLISH)).thenReturn("Old leave");
    when(translationService.getTranslationLabel("process", "9", "description", Locale.ENGLISH))
                                                                                               .thenReturn("Ask for leave");
    when(translationService.getTranslationLabel("process", "9", "summary", Locale.ENGLISH)).thenReturn(null);

    processTranslationService.keepDefaultLanguage(workFlow());

    verify(translationService).deleteTranslationLabel("process", "9", "title", Locale.ENGLISH);
    verify(translationService, never()).deleteTranslationLabel("process", "9", "description", Locale.ENGLISH);
    verify(translationService, never()).deleteTranslationLabel("process", "9", "summary", Locale.ENGLISH);
    // The cleanup never writes a label.
    verify(translationService, never()).saveTranslationLabel(anyString(), anyString(), anyString(), any(Locale.class), anyString());
  }

  @Test
  void aSaveWritesTheStatedTranslationsWithTheStoredDefaultValue() throws Exception {
    // Each entry tests one rule. "en" is replaced by the stored title, "pt_BR" becomes the tag
    // pt-BR, the blank "de" label is dropped, and the unknown field "other" is ignored.
    Map<String, String> titles = new HashMap<>();
    titles.put("en", "Not the stored title");
    titles.put("fr", "Congés");
    titles.put("pt_BR", "Férias");
    titles.put("de", " ");
    Map<String, Map<String, String>> translations = Map.of("title", titles,
                                                           "other", Map.of("fr", "ignored"));

    processTranslationService.saveTranslations(workFlow(), translations);

    // the default language keeps the persisted value, the languages are stored with a BCP 47 tag
    Map<Locale, String> expected = new java.util.LinkedHashMap<>();
    expected.put(Locale.FRENCH, "Congés");
    expected.put(Locale.forLanguageTag("pt-BR"), "Férias");
    expected.put(Locale.ENGLISH, "Leave");
    // Map equality ignores entry order, so only the content of the expected map has to match.
    verify(translationService).saveTranslationLabels("process", "9", "title", expected, false);
    verify(translationService, never()).saveTranslationLabels(eq("process"), eq("9"), eq("description"), anyMap(), anyBoolean());
    verify(translationService, never()).saveTranslationLabels(eq("process"), eq("9"), eq("summary"), anyMap(), anyBoolean());

    // Null translations and a process with id 0 must both be skipped.
    processTranslationService.saveTranslations(workFlow(), null);
    WorkFlow unsaved = workFlow();
    unsaved.setId(0L);
    processTranslationService.saveTranslations(unsaved, translations);
    // verify defaults to times(1), so this proves that the title save above was the only call
    // across all three saveTranslations calls.
    verify(translationService).saveTranslationLabels(anyString(), anyString(), anyString(), anyMap(), anyBoolean());
  }

  @Test
  void aFieldLeftWithNoLabelLosesItsTranslations() throws Exception {
    WorkFlow workFlow = workFlow();
    // An empty summary paired with a stored French label, where the stated French entry is blank:
    // the label is deleted rather than saved.
    workFlow.setSummary("");
    TranslationField stored = new TranslationField();
    stored.setLabels(Map.of(Locale.FRENCH, "Règles"));
    // This stub is not lenient, so strict stubbing also requires the service to read the stored
    // field during this save.
    when(translationService.getTranslationField("process", "9", "summary")).thenReturn(stored);

    processTranslationService.saveTranslations(workFlow, Map.of("summary", Map.of("fr", " ")));

    // only the stated language is cleared
    verify(translationService).deleteTranslationLabel("process", "9", "summary", Locale.FRENCH);
    verify(translationService, never()).saveTranslationLabels(eq("process"), eq("9"), eq("summary"), anyMap(), anyBoolean());
  }

  @Test
  void aTranslationThatCantBeWrittenFailsTheSave() throws Exception {
    // The ObjectNotFoundException from the translation service must surface as an
    // IllegalStateException, failing the whole save.
    doThrow(new ObjectNotFoundException("gone")).when(translationService)
                                                .saveTranslationLabels(eq("process"), eq("9"), eq("title"), anyMap(), eq(false));

    assertThrows(IllegalStateException.class,
                 () -> processTranslationService.saveTranslations(workFlow(),
                                                                  Map.of("title", Map.of("fr", "Congés"))));
  }

  @Test
  void aDeletedProcessLosesItsTranslations() throws Exception {
    // The process id reaches the translation service as the string "9".
    processTranslationService.deleteTranslations(9L);
    verify(translationService).deleteTranslationLabels("process", "9");

    // If this ObjectNotFoundException escaped, the test would error, so the call checks that it is
    // absorbed.
    doThrow(new ObjectNotFoundException("gone")).when(translationService).deleteTranslationLabels("process", "10");
    processTranslationService.deleteTranslations(10L);
  }

  /**
   * The stubs and expectations in every test key on id 9 and these three field values.
   */
  private static WorkFlow workFlow() {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(9L);
    workFlow.setTitle("Leave");
    workFlow.setDescription("Ask for leave");
    workFlow.setSummary("Leave rules");
    return workFlow;
  }
}
