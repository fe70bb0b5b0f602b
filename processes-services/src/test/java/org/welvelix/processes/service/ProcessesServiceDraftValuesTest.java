/*
 * Checks how ProcessesServiceImpl saves work drafts that carry form values, using a spy over
 * mocked storage, identity manager, ACL and a mocked RequestValuesPlugin. setUp builds a stored
 * process 7 that lets user 1 add requests, an enabled user 1, a row save that gives id 50 to a
 * draft sent with id 0, and a stored draft 50 titled "d". Each test then drives createWorkDraft,
 * updateWorkDraft or another draft path and checks call order and arguments with Mockito. Calls to
 * saveWorkDraftRows are routed to writeWorkDraftRows, so the write logic runs here, while the
 * transactional annotation on saveWorkDraftRows is checked separately by reflection.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.common.ContainerTransactional;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The draft service path: a new draft writes its row before its values, an
 * update writes its values before its row, updates keep the stored creator,
 * dates and task, and a row that exists but is no longer a draft never answers
 * a draft path.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ProcessesServiceDraftValuesTest {

  /**
   * Shared ids: process 7, user 1, and 50, the id the stubbed row save assigns to a draft sent
   * with id 0.
   */
  private static final long                           WORKFLOW_ID = 7L;

  private static final long                           USER_ID     = 1L;

  private static final long                           DRAFT_ID    = 50L;

  /**
   * Form values sent with drafts and matched with eq in every plugin check, so the service must
   * hand the plugin a map equal to this one.
   */
  private static final Map<Long, Map<String, List<Object>>> VALUES =
                                                                Map.of(12L,
                                                                       Map.of("reason", List.of("Holiday")));

  @Mock
  private ProcessesStorage                            processesStorage;

  @Mock
  private IdentityManager                             identityManager;

  @Mock
  private UserACL                                     userACL;

  /**
   * Registered in setUp; the tests that remove it check that values are refused before any row is
   * written.
   */
  @Mock
  private RequestValuesPlugin                         plugin;

  /**
   * A spy over the real service, so saveWorkDraftRows can be answered by writeWorkDraftRows while
   * every other method runs unchanged.
   */
  private ProcessesServiceImpl                        processesService;

  /**
   * The process as storage returns it; tests match against this instance to show the service uses
   * the stored process, not the one sent with a draft.
   */
  private WorkFlow                                    storedProcess;

  @Before
  public void setUp() throws Exception {
    processesService = spy(new ProcessesServiceImpl(processesStorage,
                                                    null,
                                                    identityManager,
                                                    userACL,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null));
    // Any call to saveWorkDraftRows on the spy runs writeWorkDraftRows with the same four
    // arguments instead of saveWorkDraftRows' own body, so tests reach the row and value writes
    // directly; the any, anyLong and anyBoolean matchers let every argument combination through.
    doAnswer(invocation -> processesService.writeWorkDraftRows(invocation.getArgument(0),
                                                               invocation.getArgument(1),
                                                               invocation.getArgument(2),
                                                               invocation.getArgument(3)))
                                                                                            .when(processesService)
                                                                                            .saveWorkDraftRows(any(),
                                                                                                               anyLong(),
                                                                                                               any(),
                                                                                                               anyBoolean());
    // Every test starts with a values plugin present; the two that remove it cover the no-plugin
    // refusal.
    processesService.addRequestValuesPlugin(plugin);

    storedProcess = new WorkFlow();
    storedProcess.setId(WORKFLOW_ID);
    // ACL with canAddRequest set, so the stored process lets user 1 add requests.
    ProcessPermission acl = new ProcessPermission();
    acl.setCanAddRequest(true);
    storedProcess.setAcl(acl);
    // Stubbed only for the pair (7, 1); because the service loads the process this way, a draft
    // whose sent WorkFlow has just id 7 still ends up using storedProcess.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(storedProcess);

    // Enabled identity with id "1" and remote id mary; userACL maps mary to a security Identity,
    // which is what the plugin checks accept through any(Identity.class).
    Identity identity = new Identity("organization", "mary");
    identity.setId(String.valueOf(USER_ID));
    identity.setEnable(true);
    when(identityManager.getIdentity(USER_ID)).thenReturn(identity);
    when(userACL.getUserIdentity("mary")).thenReturn(new org.welvelix.services.security.Identity("mary"));
    // Returns the saved draft as storage would: an id of 0 becomes DRAFT_ID and any other id is
    // kept, while creator 1, draft flag true and storedProcess are always set, whatever the
    // argument held. Example: newDraft() has id 0, so its row comes back as 50 and the values are
    // then written for draft 50.
    when(processesStorage.saveWorkDraftRow(any(), eq(USER_ID))).thenAnswer(invocation -> {
      Work draft = invocation.getArgument(0);
      return new Work(draft.getId() == 0L ? DRAFT_ID : draft.getId(),
                      draft.getTitle(),
                      "",
                      USER_ID,
                      null,
                      null,
                      null,
                      true,
                      storedProcess);
    });
    // Stored draft 50 titled "d" and still a draft; updates are compared against it, so a sent
    // title "d" with values counts as values only, and "renamed" counts as a row change.
    when(processesStorage.getWorkDraftById(DRAFT_ID))
                                                    .thenReturn(new Work(DRAFT_ID,
                                                                         "d",
                                                                         "",
                                                                         USER_ID,
                                                                         null,
                                                                         null,
                                                                         null,
                                                                         true,
                                                                         storedProcess));
  }

  @Test
  public void aNewDraftWritesItsRowThenItsValuesThenCopiesTheAttachments() throws Exception {
    // newDraft carries id 0 and a WorkFlow holding only id 7, not storedProcess.
    processesService.createWorkDraft(newDraft(), USER_ID);

    // One InOrder over both mocks checks the sequence across them: the row first, so the values
    // can be written under the id 50 it returns, then the values, then the attachment copy.
    InOrder order = inOrder(processesStorage, plugin);
    order.verify(processesStorage).saveWorkDraftRow(any(), eq(USER_ID));
    order.verify(plugin)
                        .writeDraftValues(eq(WORKFLOW_ID),
                                          eq(DRAFT_ID),
                                          eq(VALUES),
                                          any(org.welvelix.services.security.Identity.class));
    // eq(storedProcess) shows the copy uses the process loaded from storage, not the bare WorkFlow
    // sent with the draft.
    order.verify(processesStorage).copyProcessAttachmentsToDraft(eq(DRAFT_ID), eq(storedProcess), eq(USER_ID));
    // A new draft with values is written through saveWorkDraftRow only; saveWorkDraft serves row
    // writes without values, as the update test below shows.
    verify(processesStorage, never()).saveWorkDraft(any(), anyLong());
  }

  @Test
  public void aNewDraftRefusedForItsValuesCopiesNothing() throws Exception {
    // The plugin rejects the values with an IllegalArgumentException.
    doThrow(new IllegalArgumentException("forms.value.nullNotAllowed")).when(plugin)
                                                                        .writeDraftValues(anyLong(),
                                                                                          anyLong(),
                                                                                          any(),
                                                                                          any());

    // The plugin's exception reaches the caller with the same type.
    assertThrows(IllegalArgumentException.class, () -> processesService.createWorkDraft(newDraft(), USER_ID));
    // The row was already saved by then, since the row comes before the values, but the attachment
    // copy that follows the values is skipped.
    verify(processesStorage, never()).copyProcessAttachmentsToDraft(anyLong(), any(), anyLong());
  }

  @Test
  public void anUpdateWritesItsValuesBeforeItsRowAndAValuesOnlyUpdateWritesNoRow() throws Exception {
    // Same title as the stored "d", so only the values differ from storage.
    Work valuesOnly = storedDraft("d");
    valuesOnly.setFormValues(VALUES);
    processesService.updateWorkDraft(valuesOnly, USER_ID);

    verify(plugin).writeDraftValues(eq(WORKFLOW_ID),
                                    eq(DRAFT_ID),
                                    eq(VALUES),
                                    any(org.welvelix.services.security.Identity.class));
    // With nothing else changed, the values are written on their own and no row is saved.
    verify(processesStorage, never()).saveWorkDraftRow(any(), anyLong());

    // A title change makes the row differ, so this update writes both.
    Work renamed = storedDraft("renamed");
    renamed.setFormValues(VALUES);
    processesService.updateWorkDraft(renamed, USER_ID);

    // For an update the values come before the row, the reverse of creation.
    InOrder order = inOrder(plugin, processesStorage);
    order.verify(plugin).writeDraftValues(eq(WORKFLOW_ID),
                                          eq(DRAFT_ID),
                                          eq(VALUES),
                                          any(org.welvelix.services.security.Identity.class));
    order.verify(processesStorage).saveWorkDraftRow(any(), eq(USER_ID));

    // Same title and no form values: nothing differs, so the update is refused with this message
    // instead of being written.
    Work unchanged = storedDraft("d");
    assertEquals("there are no changes to save",
                 assertThrows(IllegalArgumentException.class, () -> processesService.updateWorkDraft(unchanged, USER_ID)).getMessage());
  }

  @Test
  public void theServerSetsTheDraftState() throws Exception {
    Work draft = newDraft();
    // The client sends draft flag false on create.
    draft.setIsDraft(false);

    processesService.createWorkDraft(draft, USER_ID);

    ArgumentCaptor<Work> saved = ArgumentCaptor.forClass(Work.class);
    verify(processesStorage).saveWorkDraftRow(saved.capture(), eq(USER_ID));
    // The service forces the draft flag to true before the row is saved, whatever the client sent.
    assertTrue(saved.getValue().getIsDraft());
  }

  @Test
  public void withNoPluginADraftsValuesAreRefused() throws Exception {
    // After removal the service has no plugin to take draft values.
    processesService.removeRequestValuesPlugin(plugin);

    assertEquals("processes.request.formValuesUnsupported",
                 assertThrows(IllegalArgumentException.class,
                              () -> processesService.createWorkDraft(newDraft(), USER_ID)).getMessage());
    // The refusal comes before any row write, on either save path.
    verify(processesStorage, never()).saveWorkDraftRow(any(), anyLong());
    verify(processesStorage, never()).saveWorkDraft(any(), anyLong());
  }

  @Test
  public void theDraftSaveWithValuesIsAtomic() throws Exception {
    // getMethod finds only public methods, so saveWorkDraftRows must stay public with exactly this
    // (Work, long, Map, boolean) signature, or the lookup throws NoSuchMethodException.
    ContainerTransactional transactional =
                                         ProcessesServiceImpl.class.getMethod("saveWorkDraftRows",
                                                                              Work.class,
                                                                              long.class,
                                                                              Map.class,
                                                                              boolean.class)
                                                                   .getAnnotation(ContainerTransactional.class);
    // The annotation must be present with atomic set; the other tests bypass saveWorkDraftRows
    // through the spy, so this is the check that covers it.
    assertTrue(transactional != null && transactional.atomic());
  }

  @Test
  public void anUpdateKeepsTheStoredCreatorDatesAndTask() throws Exception {
    // Stored dates of 1,000,000 ms and 2,000,000 ms after the epoch, distinct from any date the
    // updates send.
    java.util.Date created = new java.util.Date(1000000L);
    java.util.Date modified = new java.util.Date(2000000L);
    when(processesStorage.getWorkDraftById(DRAFT_ID))
                                                    .thenReturn(new Work(DRAFT_ID,
                                                                         "d",
                                                                         "",
                                                                         USER_ID,
                                                                         created,
                                                                         modified,
                                                                         null,
                                                                         true,
                                                                         storedProcess));
    // Row writes without values return their argument, so the captor sees exactly the Work the
    // service built.
    when(processesStorage.saveWorkDraft(any(), eq(USER_ID))).thenAnswer(invocation -> invocation.getArgument(0));

    // An update with values whose creator is 0 and whose dates and task are null; it goes through
    // saveWorkDraftRow.
    Work missing = new Work(DRAFT_ID, "renamed", "", 0L, null, null, null, true, storedProcess);
    missing.setFormValues(VALUES);
    processesService.updateWorkDraft(missing, USER_ID);

    // An update without values that sends creator 99, dates of 5 and 6 ms, task 4242 and draft
    // flag false; its new title makes it a row write through saveWorkDraft.
    Work forged = new Work(DRAFT_ID,
                           "renamed again",
                           "",
                           99L,
                           new java.util.Date(5L),
                           new java.util.Date(6L),
                           4242L,
                           false,
                           storedProcess);
    processesService.updateWorkDraft(forged, USER_ID);

    // Each captor is verified for one call, so across the two updates each save path was taken
    // exactly once.
    ArgumentCaptor<Work> withValues = ArgumentCaptor.forClass(Work.class);
    verify(processesStorage).saveWorkDraftRow(withValues.capture(), eq(USER_ID));
    ArgumentCaptor<Work> withoutValues = ArgumentCaptor.forClass(Work.class);
    verify(processesStorage).saveWorkDraft(withoutValues.capture(), eq(USER_ID));
    // Both saved rows carry the stored creator 1 and stored dates, a null task and draft flag
    // true, whether the sent fields were missing or forged.
    for (Work saved : List.of(withValues.getValue(), withoutValues.getValue())) {
      assertEquals(USER_ID, saved.getCreatorId());
      assertEquals(created, saved.getCreatedDate());
      assertEquals(modified, saved.getModifiedDate());
      assertNull(saved.getTaskId());
      assertTrue(saved.getIsDraft());
    }
  }

  @Test
  public void aValuesOnlyUpdateEchoingTheReadWritesNoRow() throws Exception {
    // Fields a client might send back after a read: dates of 7 and 8 ms, task 0 and draft flag
    // false differ from storage, but the server sets these itself.
    Work echoed = new Work(DRAFT_ID,
                           "d",
                           "",
                           USER_ID,
                           new java.util.Date(7L),
                           new java.util.Date(8L),
                           0L,
                           false,
                           storedProcess);
    // An empty attachment list and a status are sent too; with title "d" and creator 1 unchanged,
    // the row still counts as unchanged.
    echoed.setAttachments(new java.util.ArrayList<>());
    echoed.setStatus("Request");
    echoed.setFormValues(VALUES);

    processesService.updateWorkDraft(echoed, USER_ID);

    verify(plugin).writeDraftValues(eq(WORKFLOW_ID),
                                    eq(DRAFT_ID),
                                    eq(VALUES),
                                    any(org.welvelix.services.security.Identity.class));
    // Only the values are written; none of the echoed fields turns this into a row write.
    verify(processesStorage, never()).saveWorkDraftRow(any(), anyLong());
  }

  @Test
  public void aRowThatIsNoDraftIsFoundByNoDraftPath() throws Exception {
    // Row 50 exists, but its draft flag is false.
    when(processesStorage.getWorkDraftById(DRAFT_ID))
                                                    .thenReturn(new Work(DRAFT_ID,
                                                                         "d",
                                                                         "",
                                                                         USER_ID,
                                                                         null,
                                                                         null,
                                                                         null,
                                                                         false,
                                                                         storedProcess));
    storedProcess.setEnabled(true);
    Work update = storedDraft("renamed");
    update.setFormValues(VALUES);
    // A request built from draft 50 of process 7.
    Work request = new Work();
    request.setWorkFlowId(WORKFLOW_ID);
    request.setDraftId(DRAFT_ID);

    // Read, update, delete, and creating a request from the draft all report the row as not found.
    assertThrows(ObjectNotFoundException.class, () -> processesService.getWorkDraft(DRAFT_ID, USER_ID));
    assertThrows(ObjectNotFoundException.class, () -> processesService.updateWorkDraft(update, USER_ID));
    assertThrows(ObjectNotFoundException.class, () -> processesService.deleteWorkDraftById(DRAFT_ID, USER_ID));
    assertThrows(ObjectNotFoundException.class, () -> processesService.createWork(request, USER_ID, null));

    // None of the four paths writes values, saves a row by either method or deletes the row.
    verify(plugin, never()).writeDraftValues(anyLong(), anyLong(), any(), any());
    verify(processesStorage, never()).saveWorkDraftRow(any(), anyLong());
    verify(processesStorage, never()).saveWorkDraft(any(), anyLong());
    verify(processesStorage, never()).deleteWorkDraftById(anyLong());
  }

  @Test
  public void aDraftWriteWithThePluginGoneRefusesTheValues() throws Exception {
    processesService.removeRequestValuesPlugin(plugin);

    // writeWorkDraftRows itself refuses the values when the plugin is gone, before writing the
    // row, so the check holds even when createWorkDraft is not the caller.
    assertEquals("processes.request.formValuesUnsupported",
                 assertThrows(IllegalArgumentException.class,
                              () -> processesService.writeWorkDraftRows(storedDraft("renamed"), USER_ID, VALUES, true))
                                                                                                                        .getMessage());
    verify(processesStorage, never()).saveWorkDraftRow(any(), anyLong());
  }

  /**
   * A new draft as a client sends it: id 0, creator 1, draft flag true, VALUES attached, and a
   * fresh WorkFlow holding only id 7 instead of storedProcess.
   */
  private Work newDraft() {
    WorkFlow sentProcess = new WorkFlow();
    sentProcess.setId(WORKFLOW_ID);
    Work draft = new Work(0L, "d", "", USER_ID, null, null, null, true, sentProcess);
    draft.setFormValues(VALUES);
    return draft;
  }

  /**
   * An update of draft 50 under storedProcess with the given title and no form values; tests add
   * values where they need them.
   */
  private Work storedDraft(String title) {
    return new Work(DRAFT_ID, title, "", USER_ID, null, null, null, true, storedProcess);
  }
}
