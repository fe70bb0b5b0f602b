/*
 * Tests ProcessesServiceImpl.getDocumentsToFill with mocked storage and attachment service. The
 * process is read for the user, and its documents are returned only when its ACL allows adding a
 * request or access. Otherwise, or when the process or its ACL is absent, an
 * ObjectNotFoundException is thrown and attachments are never read.
 */
package org.welvelix.processes.service;

import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.attachments.model.Attachment;
import org.welvelix.services.listener.ListenerService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import org.junit.Test;
import org.junit.runner.RunWith;
import static org.mockito.ArgumentMatchers.anyLong;
import org.mockito.Mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Unit tests for {@link ProcessesServiceImpl#getDocumentsToFill}: only a user
 * who may add a request to the process, or access it, gets the documents to
 * fill.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProcessesServiceDocumentsToFillTest {

  /**
   * Shared by the workFlow helper and the stubs, so the stubbed process always carries the queried
   * id.
   */
  private static final long    WORKFLOW_ID = 9L;

  private static final long    USER_ID     = 3L;

  @Mock
  private ProcessesStorage     processesStorage;

  @Mock
  private ProcessesAttachmentService processesAttachmentService;

  @Mock
  private ListenerService      listenerService;

  @Mock
  private ProcessTranslationService processTranslationService;

  @Test
  public void aRequesterGetsTheDocumentsToFill() throws Exception {
    // assertEquals compares this list with the returned one by equality.
    List<Attachment> documents = List.of(new Attachment());
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow(true, false));
    // getProcessDocuments takes the user id first, the reverse of getWorkFlowById.
    when(processesAttachmentService.getProcessDocuments(USER_ID, WORKFLOW_ID)).thenReturn(documents);

    assertEquals(documents, service().getDocumentsToFill(WORKFLOW_ID, USER_ID));
  }

  @Test
  public void aViewerOfTheProcessGetsTheDocumentsToFill() throws Exception {
    // Access alone, without the right to add a request, is enough.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow(false, true));
    when(processesAttachmentService.getProcessDocuments(USER_ID, WORKFLOW_ID)).thenReturn(List.of());

    assertEquals(List.of(), service().getDocumentsToFill(WORKFLOW_ID, USER_ID));
  }

  @Test
  public void aUserWithNoRightOnTheProcessIsRefused() throws Exception {
    // a user who may neither add a request to the process nor access it
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow(false, false));

    // A lack of rights gives the same exception as an unknown process.
    assertThrows(ObjectNotFoundException.class, () -> service().getDocumentsToFill(WORKFLOW_ID, USER_ID));
    // The attachment service must not be queried once the check fails.
    verify(processesAttachmentService, never()).getProcessDocuments(anyLong(), anyLong());
  }

  @Test
  public void anUnknownProcessIsNotFound() {
    // A null from storage counts as not found.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(null);

    assertThrows(ObjectNotFoundException.class, () -> service().getDocumentsToFill(WORKFLOW_ID, USER_ID));

    // a process whose permissions were not set either
    WorkFlow noAcl = new WorkFlow();
    // No ProcessPermission is set on this process, and the call is still refused as not found
    // rather than failing otherwise.
    noAcl.setId(WORKFLOW_ID);
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(noAcl);

    assertThrows(ObjectNotFoundException.class, () -> service().getDocumentsToFill(WORKFLOW_ID, USER_ID));
  }

  /**
   * Only storage, attachments, listener and translation are passed; the other constructor slots
   * are null.
   */
  private ProcessesServiceImpl service() {
    return new ProcessesServiceImpl(processesStorage,
                                    null,
                                    null,
                                    null,
                                    null,
                                    processesAttachmentService,
                                    null,
                                    null,
                                    listenerService,
                                    processTranslationService);
  }

  /**
   * Arguments are (canAddRequest, canAccess), reversed from the flag order in the categories test
   * helper.
   */
  private static WorkFlow workFlow(boolean canAddRequest, boolean canAccess) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    ProcessPermission acl = new ProcessPermission();
    acl.setCanAddRequest(canAddRequest);
    acl.setCanAccess(canAccess);
    workFlow.setAcl(acl);
    return workFlow;
  }

}
