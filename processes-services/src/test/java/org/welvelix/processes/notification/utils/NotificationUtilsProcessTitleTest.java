/*
 * Checks how NotificationUtils names the process of a request notification. appendProcess is
 * expected to write the workflow's own title and its id into the notification context. When the
 * process cannot be read or no id is given, it should fall back to the given title and append no
 * id. getProcessTitle is expected to translate the stored title into the recipient's language,
 * given either as a Locale or as a string. It should fall back to the stored title, or to an empty
 * string when none is stored. Services are Mockito mocks and, for getProcessTitle, are served
 * through a mocked CommonsUtils.
 */
package org.welvelix.processes.notification.utils;

import java.util.Locale;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.service.ProcessTranslationService;
import org.welvelix.processes.service.ProcessesService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class NotificationUtilsProcessTitleTest {

  @Mock
  private ProcessesService processesService;

  @Mock
  private ProcessTranslationService processTranslationService;

  @Mock
  private NotificationContext ctx;

  @Test
  void aNotificationNamesItsProcessByIdAndStoredTitle() throws Exception {
    // The stored title "Leave" differs from the given "Shared project", so the verifications can
    // tell which one was appended.
    Mockito.when(processesService.getWorkFlow(9L, null)).thenReturn(workFlow());

    NotificationUtils.appendProcess(ctx, processesService, 9L, "Shared project");

    Mockito.verify(ctx).append(argument(NotificationArguments.REQUEST_PROCESS),
                               ArgumentMatchers.argThat(title -> "Leave".equals(title)));
    Mockito.verify(ctx).append(argument(NotificationArguments.WORKFLOW_ID),
                               ArgumentMatchers.argThat(id -> "9".equals(id)));
    // The given title must never win over the title the process actually holds.
    Mockito.verify(ctx, Mockito.never()).append(argument(NotificationArguments.REQUEST_PROCESS),
                                                ArgumentMatchers.argThat(notUsed -> "Shared project".equals(notUsed)));
  }

  @Test
  void anUnreadableProcessIsNamedByTheGivenTitle() throws Exception {
    // A null answer stands for a process that cannot be read; the null-id call below has no stub
    // of its own.
    Mockito.when(processesService.getWorkFlow(404L, null)).thenReturn(null);

    NotificationUtils.appendProcess(ctx, processesService, 404L, "Shared project");
    NotificationUtils.appendProcess(ctx, processesService, null, "Old project");

    Mockito.verify(ctx).append(argument(NotificationArguments.REQUEST_PROCESS),
                               ArgumentMatchers.argThat(title -> "Shared project".equals(title)));
    Mockito.verify(ctx).append(argument(NotificationArguments.REQUEST_PROCESS),
                               ArgumentMatchers.argThat(title -> "Old project".equals(title)));
    // This check spans both calls, so neither fallback case may append a workflow id.
    Mockito.verify(ctx, Mockito.never()).append(argument(NotificationArguments.WORKFLOW_ID), ArgumentMatchers.any());
  }

  @Test
  void eachRecipientReadsTheProcessTitleInTheirLanguage() throws Exception {
    NotificationInfo withProcess = NotificationInfo.instance()
                                                   .with(NotificationArguments.REQUEST_PROCESS.getKey(), "Leave")
                                                   .with(NotificationArguments.WORKFLOW_ID.getKey(), "9");
    NotificationInfo withoutProcess = NotificationInfo.instance()
                                                      .with(NotificationArguments.REQUEST_PROCESS.getKey(), "Old leave");
    // Workflow 10 has no stub, so its lookup answers null and the stored "Gone" is expected.
    NotificationInfo gone = NotificationInfo.instance()
                                            .with(NotificationArguments.REQUEST_PROCESS.getKey(), "Gone")
                                            .with(NotificationArguments.WORKFLOW_ID.getKey(), "10");

    // getTitle is stubbed on this exact instance, so the stubs match only if the code translates
    // the object returned by getWorkFlow.
    WorkFlow workFlow = workFlow();
    Mockito.when(processesService.getWorkFlow(9L, null)).thenReturn(workFlow);
    // forLanguageTag("pt-BR") equals the locale the string "pt_BR" below has to resolve to for
    // this stub to answer "Férias".
    Mockito.when(processTranslationService.getTitle(workFlow, Locale.forLanguageTag("pt-BR"))).thenReturn("Férias");
    Mockito.when(processTranslationService.getTitle(workFlow, Locale.FRENCH)).thenReturn("Congés");

    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(ProcessesService.class)).thenReturn(processesService);
      commonsUtils.when(() -> CommonsUtils.getService(ProcessTranslationService.class))
                  .thenReturn(processTranslationService);

      // The recipient's language may be given in the Locale.toString() form.
      Assertions.assertEquals("Férias", NotificationUtils.getProcessTitle(withProcess, "pt_BR"));
      Assertions.assertEquals("Congés", NotificationUtils.getProcessTitle(withProcess, Locale.FRENCH));
      // With a null language, the stored title is returned untranslated.
      Assertions.assertEquals("Leave", NotificationUtils.getProcessTitle(withProcess, (String) null));
      // A notification without a workflow id still shows its stored title...
      Assertions.assertEquals("Old leave", NotificationUtils.getProcessTitle(withoutProcess, "fr"));
      // ...as does one whose process can no longer be read.
      Assertions.assertEquals("Gone", NotificationUtils.getProcessTitle(gone, "fr"));
    }
  }

  @Test
  void aProcessTitleIsNeverBlankWhenStoredNorNull() throws Exception {
    NotificationInfo withProcess = NotificationInfo.instance()
                                                   .with(NotificationArguments.REQUEST_PROCESS.getKey(), "Leave")
                                                   .with(NotificationArguments.WORKFLOW_ID.getKey(), "9");
    NotificationInfo noTitle = NotificationInfo.instance();
    NotificationInfo untitledProcess = NotificationInfo.instance()
                                                       .with(NotificationArguments.WORKFLOW_ID.getKey(), "9");

    WorkFlow workFlow = workFlow();
    Mockito.when(processesService.getWorkFlow(9L, null)).thenReturn(workFlow);
    // A blank translation counts as missing, so the stored "Leave" is expected instead of the
    // single space.
    Mockito.when(processTranslationService.getTitle(workFlow, Locale.FRENCH)).thenReturn(" ");

    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(ProcessesService.class)).thenReturn(processesService);
      commonsUtils.when(() -> CommonsUtils.getService(ProcessTranslationService.class))
                  .thenReturn(processTranslationService);

      Assertions.assertEquals("Leave", NotificationUtils.getProcessTitle(withProcess, Locale.FRENCH));
      // With no stored title, the result is an empty string, not null, both for a language and for
      // a null language.
      Assertions.assertEquals("", NotificationUtils.getProcessTitle(noTitle, "fr"));
      Assertions.assertEquals("", NotificationUtils.getProcessTitle(noTitle, (String) null));
      // The workflow titled "Leave" is found and translates to blank, yet an empty string is
      // expected, so the fallback is the stored argument, not the workflow's own title.
      Assertions.assertEquals("", NotificationUtils.getProcessTitle(untitledProcess, Locale.FRENCH));
    }
  }

  /**
   * Matches any argument literal having the same key as the given one.
   */
  private static ArgumentLiteral<String> argument(ArgumentLiteral<String> literal) {
    // argThat registers the matcher and returns null, so this helper only works as an argument
    // inside verify; the null check keeps the matcher from failing on a null literal.
    return ArgumentMatchers.argThat(argument -> argument != null && literal.getKey().equals(argument.getKey()));
  }

  /**
   * Each call builds a new workflow with id 9 and title "Leave", the values the tests stub and
   * expect.
   */
  private static WorkFlow workFlow() {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(9L);
    workFlow.setTitle("Leave");
    return workFlow;
  }

}
