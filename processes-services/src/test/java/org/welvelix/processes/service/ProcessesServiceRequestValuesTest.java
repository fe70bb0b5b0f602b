/*
 * Checks how ProcessesServiceImpl.createWork uses a registered RequestValuesPlugin when a request
 * carries form values. setUp builds the service from mocked storage, identity manager, ACL and
 * attachment service, and stubs an enabled workflow that the user may add requests to. It also
 * makes storage return one fixed task from both createRequest and completeRequest. Each test calls
 * createWork and then uses Mockito to check which plugin and storage calls happened, in what
 * order, and which were skipped when the plugin throws.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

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
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The Silent runner keeps stubs that a given test never reaches from failing the run. For example,
 * the refused-check test never gets to completeRequest.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ProcessesServiceRequestValuesTest {

  private static final long                              WORKFLOW_ID        = 7L;

  private static final long                              USER_ID            = 1L;

  private static final long                              TASK_ID            = 100L;

  private static final long                              DRAFT_ID           = 50L;

  /**
   * One entry: key 12 maps field "reason" to ["Holiday"]. Plugin calls are matched with eq, so the
   * service must hand the plugin a map equal to this one.
   */
  private static final Map<Long, Map<String, List<Object>>> VALUES        = Map.of(12L, Map.of("reason", List.of("Holiday")));

  @Mock
  private ProcessesStorage                               processesStorage;

  @Mock
  private IdentityManager                                identityManager;

  @Mock
  private UserACL                                        userACL;

  @Mock
  private ProcessesAttachmentService                     processesAttachmentService;

  @Mock
  private RequestValuesPlugin                            plugin;

  private ProcessesServiceImpl                           processesService;

  private Work                                           created;

  @Before
  public void setUp() {
    // Four mocks fill the constructor and the other slots are null.
    processesService = new ProcessesServiceImpl(processesStorage,
                                                null,
                                                identityManager,
                                                userACL,
                                                null,
                                                processesAttachmentService,
                                                null,
                                                null,
                                                null,
                                                null);
    // The last test removes this plugin to reach the branch with no plugin registered.
    processesService.addRequestValuesPlugin(plugin);

    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    workFlow.setTitle("Leave");
    workFlow.setEnabled(true);
    // An enabled workflow whose ACL allows adding requests is what getWorkFlowById returns for
    // user 1.
    ProcessPermission acl = new ProcessPermission();
    acl.setCanAddRequest(true);
    workFlow.setAcl(acl);
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, USER_ID)).thenReturn(workFlow);

    Identity identity = new Identity("organization", "mary");
    identity.setId(String.valueOf(USER_ID));
    identity.setEnable(true);
    when(identityManager.getIdentity(USER_ID)).thenReturn(identity);
    // The security identity for "mary" is looked up by remote id. The plugin calls accept any
    // security Identity, so the tests only check that one is passed.
    when(userACL.getUserIdentity("mary")).thenReturn(new org.welvelix.services.security.Identity("mary"));

    created = new Work();
    // Id 100 equals TASK_ID, so writeRequestValues must receive the id of the task that storage
    // created.
    created.setId(TASK_ID);
    when(processesStorage.createRequest(any(), eq(USER_ID))).thenReturn(created);
    when(processesStorage.completeRequest(eq(created), any(), eq(USER_ID))).thenReturn(created);
  }

  @Test
  public void theValuesAreCheckedBeforeTheTaskAndWrittenAfterIt() throws Exception {
    assertSame(created, processesService.createWork(request(null), USER_ID));

    // A single InOrder over both mocks enforces the sequence check, create, write, complete.
    // Moving the check after creation, or the write after completion, fails this test.
    InOrder order = inOrder(plugin, processesStorage);
    // The draft id is matched with isNull because request(null) sets no draft.
    order.verify(plugin).checkRequestValues(eq(WORKFLOW_ID), isNull(), eq(VALUES), any(org.welvelix.services.security.Identity.class));
    order.verify(processesStorage).createRequest(any(), eq(USER_ID));
    order.verify(plugin).writeRequestValues(eq(WORKFLOW_ID), isNull(), eq(TASK_ID), eq(VALUES),
                                            any(org.welvelix.services.security.Identity.class));
    order.verify(processesStorage).completeRequest(eq(created), any(), eq(USER_ID));
  }

  @Test
  public void aRequestFromADraftHandsTheDraftToThePlugin() throws Exception {
    WorkFlow draftProcess = new WorkFlow();
    draftProcess.setId(WORKFLOW_ID);
    // The draft is a Work with id 50 that points to workflow 7. The plugin should then receive 50
    // as the draft id in place of null.
    when(processesStorage.getWorkDraftById(DRAFT_ID)).thenReturn(new Work(DRAFT_ID, "d", "", USER_ID, null, null, null, true, draftProcess));

    processesService.createWork(request(DRAFT_ID), USER_ID);

    verify(plugin).checkRequestValues(eq(WORKFLOW_ID), eq(DRAFT_ID), eq(VALUES), any(org.welvelix.services.security.Identity.class));
    verify(plugin).writeRequestValues(eq(WORKFLOW_ID), eq(DRAFT_ID), eq(TASK_ID), eq(VALUES),
                                      any(org.welvelix.services.security.Identity.class));
  }

  @Test
  public void aRefusedCheckCreatesNothing() throws Exception {
    // nullable(Long.class) lets this stub match whether or not a draft id is given.
    doThrow(new IllegalArgumentException("forms.value.required:reason")).when(plugin)
                                                                        .checkRequestValues(anyLong(),
                                                                                            nullable(Long.class),
                                                                                            any(),
                                                                                            any());

    // The plugin's exception must reach the caller with its message unchanged.
    assertEquals("forms.value.required:reason",
                 assertThrows(IllegalArgumentException.class, () -> processesService.createWork(request(null), USER_ID)).getMessage());

    // No createRequest call means a refused check persists nothing.
    verify(processesStorage, never()).createRequest(any(), anyLong());
  }

  @Test
  public void aRefusedWriteRemovesTheRequest() throws Exception {
    // The write fails only after createRequest has returned task 100.
    doThrow(new IllegalArgumentException("forms.form.notApplicable")).when(plugin)
                                                                     .writeRequestValues(anyLong(),
                                                                                         nullable(Long.class),
                                                                                         anyLong(),
                                                                                         any(),
                                                                                         any());

    assertThrows(IllegalArgumentException.class, () -> processesService.createWork(request(null), USER_ID));

    // The service must undo creation by removing task 100, and it must not complete it.
    verify(processesStorage).removeRequest(TASK_ID);
    verify(processesStorage, never()).completeRequest(any(), any(), anyLong());
  }

  @Test
  public void withNoPluginValuesAreRefusedAndARequestWithoutIsSaved() throws Exception {
    // With no plugin registered, a request that carries values is refused with a fixed message
    // key.
    processesService.removeRequestValuesPlugin(plugin);

    assertEquals("processes.request.formValuesUnsupported",
                 assertThrows(IllegalArgumentException.class, () -> processesService.createWork(request(null), USER_ID)).getMessage());
    // The refused request is never saved.
    verify(processesStorage, never()).saveWork(any(), anyLong());

    Work noValues = request(null);
    // Null form values skip the plugin path entirely, so the request is stored through saveWork
    // rather than createRequest.
    noValues.setFormValues(null);
    processesService.createWork(noValues, USER_ID);
    verify(processesStorage).saveWork(noValues, USER_ID);
  }

  /**
   * Builds a request for workflow 7 carrying VALUES and an optional draft id, where null means the
   * request is not from a draft.
   */
  private static Work request(Long draftId) {
    Work work = new Work();
    work.setWorkFlowId(WORKFLOW_ID);
    work.setDraftId(draftId);
    work.setFormValues(VALUES);
    return work;
  }

}
