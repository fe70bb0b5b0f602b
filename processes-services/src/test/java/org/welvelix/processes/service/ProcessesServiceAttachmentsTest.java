/*
 * Unit tests of ProcessesServiceImpl, run on a Mockito spy built over mocked storage, identity
 * manager, ACL and translation service. In each test the spy's row-saving method is answered by
 * calling the matching write method directly, so the service's logic runs against stubbed storage.
 * The first test checks that an update hands both the saved and the edited process to the
 * attachment linking. The second checks that a new draft returns the attachments copied for draft
 * id 5.
 */
package org.welvelix.processes.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.attachments.model.Attachment;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/** The attachments a process edit sends, and the documents a new draft gets from its process. */
@ExtendWith(MockitoExtension.class)
class ProcessesServiceAttachmentsTest {

  private static final long          USER_ID = 1L;

  @Mock
  private ProcessesStorage           processesStorage;

  @Mock
  private IdentityManager            identityManager;

  @Mock
  private UserACL                    userACL;

  @Mock
  private ProcessTranslationService  processTranslationService;

  /**
   * Two attachments whose id and title are both the file name; the same list is what the draft
   * test expects back.
   */
  private final List<Attachment>     documents = List.of(attachment("form.pdf"), attachment("passport.pdf"));

  @Test
  void anUpdateHandsItsAttachmentsOn() throws Exception {
    // MockitoExtension uses strict stubs, so a stubbing the service never reads fails the test;
    // each identity stub here is therefore used by the update.
    Identity identity = new Identity("organization", "root");
    identity.setEnable(true);
    when(identityManager.getIdentity(USER_ID)).thenReturn(identity);
    when(userACL.getUserIdentity("root")).thenReturn(new org.welvelix.services.security.Identity("root", List.of()));
    when(processesStorage.getWorkFlowById(7L, USER_ID)).thenReturn(workFlow());
    // Storage returns the very process it is given, so saved is the object the service passed to
    // it.
    when(processesStorage.saveWorkFlow(any(), anyLong())).thenAnswer(invocation -> invocation.getArgument(0));
    ProcessesServiceImpl service = service();
    // doAnswer().when(spy) is needed because when(spy.saveWorkFlowRows(...)) would run the real
    // method while stubbing; the answer sends the call to writeWorkFlowRows with USER_ID.
    doAnswer(invocation -> service.writeWorkFlowRows(invocation.getArgument(0), USER_ID)).when(service)
                                                                                         .saveWorkFlowRows(any(), anyLong());
    // A fresh copy of the stored process, differing only by its attachments.
    WorkFlow edited = workFlow();
    edited.setAttachments(documents);

    WorkFlow saved = service.updateWorkFlow(edited, USER_ID);

    // Arguments are compared with equals, so the check holds for the returned process together
    // with the edited one.
    verify(processesStorage).linkWorkFlowAttachments(saved, edited, USER_ID);
  }

  @Test
  void aNewDraftCarriesTheDocumentsOfItsProcess() throws Exception {
    when(processesStorage.getWorkFlowById(7L, USER_ID)).thenReturn(workFlow());
    // Gives the draft id 5 as it is saved, which is the id the attachment copy below is stubbed
    // for.
    when(processesStorage.saveWorkDraftRow(any(), eq(USER_ID))).thenAnswer(invocation -> {
      Work draft = invocation.getArgument(0);
      draft.setId(5L);
      return draft;
    });
    // Mockito matches these raw arguments with equals, so this answers only for draft 5 and a
    // process equal to a fresh workFlow().
    when(processesStorage.copyProcessAttachmentsToDraft(5L, workFlow(), USER_ID)).thenReturn(documents);
    ProcessesServiceImpl service = service();
    // The same redirection as in the update test, passing null and true to writeWorkDraftRows.
    doAnswer(invocation -> service.writeWorkDraftRows(invocation.getArgument(0), USER_ID, null, true)).when(service)
                                                                                                     .saveWorkDraftRows(any(),
                                                                                                                        anyLong(),
                                                                                                                        any(),
                                                                                                                        anyBoolean());
    // The draft has no id yet; its process id 7 is the one getWorkFlowById is stubbed for.
    Work draft = new Work();
    draft.setTitle("Trip to Lyon");
    draft.setWorkFlowId(7L);

    assertEquals(documents, service.createWorkDraft(draft, USER_ID).getAttachments());
  }

  /**
   * A spy, so single methods can be answered while the rest run for real; the six null arguments
   * are collaborators these tests don't stub.
   */
  private ProcessesServiceImpl service() {
    return spy(new ProcessesServiceImpl(processesStorage,
                                        null,
                                        identityManager,
                                        userACL,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        processTranslationService));
  }

  /**
   * Built anew on each call, so changing one copy never alters the process the stubs return.
   */
  private static WorkFlow workFlow() {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(7L);
    workFlow.setTitle("Travel");
    workFlow.setProjectId(11L);
    workFlow.setSpaceId("3");
    workFlow.setAcl(new ProcessPermission(true, true, true, true));
    return workFlow;
  }

  private static Attachment attachment(String title) {
    Attachment attachment = new Attachment();
    attachment.setId(title);
    attachment.setTitle(title);
    return attachment;
  }
}
