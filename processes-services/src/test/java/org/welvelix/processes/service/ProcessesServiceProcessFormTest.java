/*
 * Drives ProcessesServiceImpl through workflow creation, update and form reads, with every
 * collaborator mocked, to check how one process form and a list of requester forms are approved
 * and bound through a RequestValuesPlugin. setUp wraps the service in a spy that reroutes
 * saveWorkFlowRows to writeWorkFlowRows and registers the plugin. It also stubs storage so a
 * created project gets PROJECT_ID and a first save gets WORKFLOW_ID. The tests use in-order
 * verification on the plugin and storage mocks to show that approval comes before any row write
 * and binding comes after it. They also check that a refusal leaves storage untouched. The helpers
 * newWorkFlow and storedWorkFlow build the inputs, and mockUser links identity ids to usernames
 * and memberships.
 */
package org.welvelix.processes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.meeds.common.ContainerTransactional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.constant.ProjectMode;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests how the processes service checks and binds the process form and the
 * requester forms of a workflow through the request values plugin.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ProcessesServiceProcessFormTest {

  /**
   * Space of every workflow the helpers build; spaceService returns a space with this id, and
   * updates expect it as the space argument of checkProcessForm.
   */
  private static final String               SPACE_ID      = "3";

  /**
   * Group of that space; the editor's manager membership and the project's manager and
   * participator entries are all built from it.
   */
  private static final String               SPACE_GROUP   = "/spaces/hr";

  /**
   * Identity holding a "*" membership on /platform/processes; every creation in these tests runs
   * as this user.
   */
  private static final long                 ADMIN_ID      = 1L;

  /**
   * Identity holding a manager membership on SPACE_GROUP; updates run as this user, and its stored
   * workflow is built with canEdit true.
   */
  private static final long                 EDITOR_ID     = 2L;

  /**
   * Id that the createProject stub assigns and projectService resolves; checkRequesterForms is
   * expected to receive it as the project argument.
   */
  private static final long                 PROJECT_ID    = 10L;

  /**
   * Id that the saveWorkFlow stub gives to a workflow whose id is still 0, and the id
   * storedWorkFlow sets; setProcessForm after a creation is expected with it.
   */
  private static final long                 WORKFLOW_ID   = 7L;

  @Mock
  private ProcessesStorage                  processesStorage;

  @Mock
  private ProjectService                    projectService;

  @Mock
  private IdentityManager                   identityManager;

  @Mock
  private UserACL                           userACL;

  @Mock
  private SpaceService                      spaceService;

  @Mock
  private ProcessesAttachmentService        processesAttachmentService;

  @Mock
  private StatusService                     statusService;

  @Mock
  private LabelService                      labelService;

  @Mock
  private ListenerService                   listenerService;

  @Mock
  private ProcessTranslationService         processTranslationService;

  /**
   * The only RequestValuesPlugin registered. Tests make it refuse by throwing
   * IllegalArgumentException or IllegalAccessException, or remove it to test the no-plugin path.
   */
  @Mock
  private RequestValuesPlugin               plugin;

  /**
   * Service under test, assigned in setUp as a spy so one method can be replaced while every other
   * call runs real code.
   */
  private ProcessesServiceImpl              processesService;

  @Before
  public void setUp() throws Exception {
    // A spy is needed so saveWorkFlowRows can be stubbed. doAnswer is used because when(...) on a
    // spy would run the real method while stubbing. The answer forwards the workflow and identity
    // id to writeWorkFlowRows, so the row write and its form binding run without the transactional
    // wrapper.
    processesService = spy(new ProcessesServiceImpl(processesStorage, projectService, identityManager, userACL, spaceService,
                                                    processesAttachmentService, statusService, labelService,
                                                    listenerService, processTranslationService));
    // The transactional save calls the row write directly in these tests.
    doAnswer(invocation -> processesService.writeWorkFlowRows(invocation.getArgument(0), invocation.getArgument(1)))
                                                                                                                     .when(processesService)
                                                                                                                     .saveWorkFlowRows(any(),
                                                                                                                                       anyLong());
    // Every test starts with this plugin present; only the no-plugin test removes it, which
    // affects nothing else because setUp rebuilds the service each time.
    processesService.addRequestValuesPlugin(plugin);

    // Like storage, the stub sets the project id on the same object it returns. For example, a
    // NEW-mode workflow leaves createProject carrying project id 10.
    when(processesStorage.createProject(any())).thenAnswer(invocation -> {
      WorkFlow workFlow = invocation.getArgument(0);
      workFlow.setProjectId(PROJECT_ID);
      return workFlow;
    });
    // Only a workflow with id 0 gets WORKFLOW_ID. A new workflow goes from 0 to 7, while one built
    // by storedWorkFlow already has 7 and keeps it.
    when(processesStorage.saveWorkFlow(any(WorkFlow.class), anyLong())).thenAnswer(invocation -> {
      WorkFlow workFlow = invocation.getArgument(0);
      if (workFlow.getId() == 0) {
        workFlow.setId(WORKFLOW_ID);
      }
      return workFlow;
    });

    // The space's group links it to the editor's membership and to the project's manager and
    // participator entries.
    Space space = new Space();
    space.setId(SPACE_ID);
    space.setGroupId(SPACE_GROUP);
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space);
    // The admin's authority comes from the "*" membership type on /platform/processes, not from
    // any tie to the space.
    mockUser(ADMIN_ID, "admin", new MembershipEntry("/platform/processes", "*"));
    // The editor's membership matches the project's manager entry "manager:/spaces/hr".
    mockUser(EDITOR_ID, "editor", new MembershipEntry(SPACE_GROUP, "manager"));

    // Set.of results are copied into HashSets, so the manager and participator sets handed to the
    // service can be modified.
    ProjectDto project = new ProjectDto();
    project.setId(PROJECT_ID);
    project.setManager(new HashSet<>(Set.of("manager:" + SPACE_GROUP)));
    project.setParticipator(new HashSet<>(Set.of("member:" + SPACE_GROUP)));
    when(projectService.getProject(PROJECT_ID)).thenReturn(project);
    // No project has statuses, so any status handling starts from an empty list.
    when(statusService.getStatuses(anyLong())).thenReturn(new ArrayList<>());

    // thenReturn hands back this same instance on every call for this user. A test that needs
    // other stored values must re-stub, as the requester-form update test does.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, EDITOR_ID)).thenReturn(storedWorkFlow(true));
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, ADMIN_ID)).thenReturn(storedWorkFlow(true));
  }

  /**
   * Creation with a form must be approved before storage is touched and bound only once the
   * workflow row has an id.
   */
  @Test
  public void aNewProcessFormIsCheckedBeforeAnyWriteAndBoundAfterTheRow() throws Exception {
    WorkFlow workFlow = newWorkFlow(ProjectMode.NEW);
    workFlow.setRequestFormId(5L);
    processesService.createWorkFlow(workFlow, ADMIN_ID);

    // The form is approved first, then the project and the workflow rows are
    // written, then the form is bound to the resulting workflow id.
    InOrder order = inOrder(plugin, processesStorage);
    // The first argument is null because a new workflow has no id until saveWorkFlow assigns one,
    // whereas updates pass WORKFLOW_ID.
    order.verify(plugin).checkProcessForm(isNull(),
                                          eq(SPACE_ID),
                                          eq(5L),
                                          any(Identity.class));
    order.verify(processesStorage).createProject(any());
    order.verify(processesStorage).saveWorkFlow(any(), eq(ADMIN_ID));
    // WORKFLOW_ID reaches the binding because the saveWorkFlow stub turned id 0 into 7 on the same
    // object.
    order.verify(plugin).setProcessForm(eq(WORKFLOW_ID), eq(5L), any(Identity.class));
  }

  /**
   * A refusal must stop both creation modes before any write.
   */
  @Test
  public void aRefusedFormWritesNothing() throws Exception {
    // The nullable matchers let the stub match creation calls, whose workflow id is null.
    doThrow(new IllegalArgumentException("forms.form.notApplicable")).when(plugin)
                                                                     .checkProcessForm(nullable(Long.class),
                                                                                       nullable(String.class),
                                                                                       any(),
                                                                                       any());

    WorkFlow newProcess = newWorkFlow(ProjectMode.NEW);
    newProcess.setRequestFormId(5L);
    // An EXISTING-mode creation names its project directly, so createProject is not part of its
    // path; the form must still be refused first.
    WorkFlow existingProject = newWorkFlow(ProjectMode.EXISTING);
    existingProject.setProjectId(PROJECT_ID);
    existingProject.setRequestFormId(5L);

    // The plugin's message must reach the caller unchanged.
    assertEquals("forms.form.notApplicable", assertThrows(IllegalArgumentException.class,
                                                          () -> processesService.createWorkFlow(newProcess, ADMIN_ID))
                                                                                      .getMessage());
    assertEquals("forms.form.notApplicable", assertThrows(IllegalArgumentException.class,
                                                          () -> processesService.createWorkFlow(existingProject,
                                                                                                ADMIN_ID))
                                                                                                          .getMessage());

    // Nothing is written: not the project row, not a status, not the
    // workflow row, and no form is bound.
    verify(processesStorage, never()).createProject(any());
    // No status is created either, since createStatus is part of the writes a refusal must
    // prevent.
    verify(statusService, never()).createStatus(any(), any());
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
    verify(plugin, never()).setProcessForm(anyLong(), nullable(Long.class), any());
  }

  /**
   * A NEW-mode creation with no form or form 0 must not reach the plugin at all.
   */
  @Test
  public void aNewProcessWithoutAFormDoesNotAskThePlugin() throws Exception {
    // A missing form and zero both mean no form.
    WorkFlow noChoice = newWorkFlow(ProjectMode.NEW);
    // noChoice never calls setRequestFormId, while noForm sets 0 explicitly; both must count as no
    // form.
    WorkFlow noForm = newWorkFlow(ProjectMode.NEW);
    noForm.setRequestFormId(0L);

    processesService.createWorkFlow(noChoice, ADMIN_ID);
    processesService.createWorkFlow(noForm, ADMIN_ID);

    // verifyNoInteractions also excludes reads such as getProcessFormIds, not only check and bind
    // calls.
    verifyNoInteractions(plugin);
  }

  /**
   * Without a registered plugin, choosing a form is refused but creating without one still works.
   */
  @Test
  public void withNoPluginAFormIsRefusedAndNoFormIsAccepted() throws Exception {
    // Without a plugin a form is refused, while no form is still accepted.
    processesService.removeRequestValuesPlugin(plugin);

    WorkFlow withForm = newWorkFlow(ProjectMode.NEW);
    withForm.setRequestFormId(5L);
    WorkFlow noForm = newWorkFlow(ProjectMode.NEW);
    noForm.setRequestFormId(0L);

    // This code comes from the service itself, since no plugin is left to answer.
    assertEquals("processes.workflow.formUnsupported", assertThrows(IllegalArgumentException.class,
                                                                    () -> processesService.createWorkFlow(withForm, ADMIN_ID))
                                                                                                              .getMessage());
    // Nothing was written for the refused request, not even the project
    // row.
    verify(processesStorage, never()).createProject(any());

    // The default times(1) in the next verify shows that the refused request saved nothing and
    // only this creation saved.
    processesService.createWorkFlow(noForm, ADMIN_ID);
    verify(processesStorage).saveWorkFlow(any(), eq(ADMIN_ID));
  }

  /**
   * getProcessFormIds stands in for the stored binding. The update compares the requested form
   * with this list to decide whether the form changed.
   */
  @Test
  public void anUpdateWhoseOnlyChangeIsTheFormSavesIt() throws Exception {
    // The same form is no change, another form is one.
    when(plugin.getProcessFormIds(WORKFLOW_ID)).thenReturn(List.of(5L));

    // Same fields as the stored workflow and the already bound form 5, so the update has nothing
    // to save.
    WorkFlow sameForm = storedWorkFlow(true);
    sameForm.setRequestFormId(5L);
    assertEquals("there are no changes to save",
                 assertThrows(IllegalArgumentException.class,
                              () -> processesService.updateWorkFlow(sameForm, EDITOR_ID))
                                                                             .getMessage());
    // Nothing changed, so the form was never even looked at.
    verify(plugin, never()).checkProcessForm(any(), any(), any(), any());

    // Form 6 differs from the bound 5, so the form alone makes this a change.
    WorkFlow otherForm = storedWorkFlow(true);
    otherForm.setRequestFormId(6L);
    processesService.updateWorkFlow(otherForm, EDITOR_ID);
    // The form is checked against the stored process and space, the row is
    // saved, and the plugin binds the workflow only after the row exists.
    InOrder order = inOrder(plugin, processesStorage);
    // Unlike creation, the check gets the stored workflow id and space.
    order.verify(plugin).checkProcessForm(eq(WORKFLOW_ID), eq(SPACE_ID), eq(6L), any(Identity.class));
    order.verify(processesStorage).saveWorkFlow(any(), eq(EDITOR_ID));
    order.verify(plugin).setProcessForm(eq(WORKFLOW_ID), eq(6L), any(Identity.class));
  }

  /**
   * Form 0 clears the binding, and a form equal to the bound one is not bound again.
   */
  @Test
  public void zeroRemovesTheFormAndAnUnchangedFormIsKept() throws Exception {
    when(plugin.getProcessFormIds(WORKFLOW_ID)).thenReturn(List.of(5L));

    // Zero removes the bound form.
    WorkFlow noForm = storedWorkFlow(true);
    // Zero differs from the bound 5, so it is a change, and it reaches the plugin as a null form
    // in both the check and the binding.
    noForm.setRequestFormId(0L);
    processesService.updateWorkFlow(noForm, EDITOR_ID);
    // Removal is a change like any other, so it too is approved (against
    // the stored space) rather than waved through.
    verify(plugin).checkProcessForm(eq(WORKFLOW_ID), eq(SPACE_ID), isNull(), any(Identity.class));
    // Removal is explicit: a null form is passed to the plugin.
    verify(plugin).setProcessForm(eq(WORKFLOW_ID), isNull(), any(Identity.class));

    // An unchanged form is not bound again, so the only binding is the
    // removal above.
    WorkFlow unchanged = storedWorkFlow(true);
    // Renaming makes this update save, but form 5 equals the bound form, so the form part is left
    // alone.
    unchanged.setTitle("Renamed");
    unchanged.setRequestFormId(5L);
    processesService.updateWorkFlow(unchanged, EDITOR_ID);
    // The default times(1) spans both updates, so the single binding is the earlier removal and
    // the rename added none.
    verify(plugin).setProcessForm(anyLong(), nullable(Long.class), any());
  }

  /**
   * Two forms already bound to the workflow; the refusal for this case comes only from the plugin.
   */
  @Test
  public void aProcessWithSeveralFormsAsksThePlugin() throws Exception {
    when(plugin.getProcessFormIds(WORKFLOW_ID)).thenReturn(List.of(5L, 6L));
    // The stub matches only workflow 7 with form 5, so the exception proves the update made
    // exactly that check call.
    doThrow(new IllegalArgumentException("forms.scope.severalForms")).when(plugin)
                                                                      .checkProcessForm(eq(WORKFLOW_ID),
                                                                                        any(),
                                                                                        eq(5L),
                                                                                        any());

    WorkFlow workFlow = storedWorkFlow(true);
    workFlow.setRequestFormId(5L);
    // The plugin — not the core — enforces the single-form rule and names
    // the refusal; the core stores nothing for it.
    assertEquals("forms.scope.severalForms", assertThrows(IllegalArgumentException.class,
                                                          () -> processesService.updateWorkFlow(workFlow, EDITOR_ID))
                                                                                                                       .getMessage());
    // The refusal came from the check, so no row was written.
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
  }

  /**
   * A failing binding must surface from the row write, and that write must sit inside an atomic
   * transactional method.
   */
  @Test
  public void aRefusedBindingInsideTheSavePropagatesFromTheAtomicMethod() throws Exception {
    // A binding refused inside the row write propagates out of it, and the
    // save method wrapping the row write is one atomic transaction.
    doThrow(new IllegalAccessException("raced")).when(plugin)
                                                .setProcessForm(anyLong(), nullable(Long.class), any());

    WorkFlow workFlow = storedWorkFlow(true);
    workFlow.setRequestFormId(6L);
    // writeWorkFlowRows is called directly rather than through the rerouted saveWorkFlowRows.
    // Mockito only allows this checked exception if setProcessForm declares it.
    assertThrows(IllegalAccessException.class, () -> processesService.writeWorkFlowRows(workFlow, EDITOR_ID));
    // The row was saved before the binding failed, which is why the atomic transaction on the
    // wrapper matters.
    verify(processesStorage).saveWorkFlow(any(), eq(EDITOR_ID));

    // getMethod sees only public methods, so this lookup needs saveWorkFlowRows to be public with
    // a (WorkFlow, long) signature; otherwise NoSuchMethodException fails the test.
    ContainerTransactional annotation =
                                      ProcessesServiceImpl.class.getMethod("saveWorkFlowRows",
                                                                           WorkFlow.class,
                                                                           long.class)
                                                                .getAnnotation(ContainerTransactional.class);
    // The null check comes first, so a missing annotation fails the assertion instead of throwing.
    assertTrue(annotation != null && annotation.atomic());
  }

  /**
   * Reading the bound forms needs edit rights on the process, and an unknown process is refused.
   */
  @Test
  public void theProcessFormsAreReadForAnEditorOnly() throws Exception {
    when(plugin.getProcessFormIds(WORKFLOW_ID)).thenReturn(List.of(5L));
    // User 9 gets a stored workflow whose ACL has canEdit false.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, 9L)).thenReturn(storedWorkFlow(false));

    // Only an editor of the process may read its forms.
    assertEquals(List.of(5L), processesService.getProcessFormIds(WORKFLOW_ID, EDITOR_ID));
    // Not being able to edit gives IllegalAccessException, not an empty list.
    assertThrows(IllegalAccessException.class,
                 () -> processesService.getProcessFormIds(WORKFLOW_ID, 9L));
    // An unknown process is not served either.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID + 1, EDITOR_ID)).thenReturn(null);
    // A null from storage becomes ObjectNotFoundException before the plugin is asked.
    assertThrows(ObjectNotFoundException.class,
                 () -> processesService.getProcessFormIds(WORKFLOW_ID + 1, EDITOR_ID));
  }

  /**
   * Requester forms are normalised and checked before writing, and a NEW project keeps none.
   */
  @Test
  public void aNewProcessChecksItsRequesterFormsBeforeAnyWrite() throws Exception {
    WorkFlow existingProject = newWorkFlow(ProjectMode.EXISTING);
    existingProject.setProjectId(PROJECT_ID);
    // Arrays.asList keeps the duplicate 64. The check and the save are both expected to see [63,
    // 64], so duplicates are dropped and ids sorted ascending.
    existingProject.setRequesterFormIds(Arrays.asList(64L, 63L, 64L));
    processesService.createWorkFlow(existingProject, ADMIN_ID);

    InOrder order = inOrder(plugin, processesStorage);
    // The null first argument is the workflow id, which does not exist yet; the project is the
    // chosen PROJECT_ID.
    order.verify(plugin)
         .checkRequesterForms(isNull(), eq(PROJECT_ID), eq(List.of(63L, 64L)), any(Identity.class));
    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    order.verify(processesStorage)
         .saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals(List.of(63L, 64L), saved.getValue().getRequesterFormIds());

    // A NEW-mode project cannot have requester forms yet, so the requested 63 must be dropped
    // rather than checked.
    WorkFlow newProject = newWorkFlow(ProjectMode.NEW);
    newProject.setRequesterFormIds(List.of(63L));
    processesService.createWorkFlow(newProject, ADMIN_ID);
    // The default times(1) covers both creations, so only the EXISTING-mode one asked the plugin.
    verify(plugin).checkRequesterForms(any(), anyLong(), any(), any());
    // times(2) counts both creations; the captor's last value is the NEW-mode save, which must
    // carry an empty list.
    verify(processesStorage, times(2)).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals("a new project has no form to choose yet", List.of(), saved.getValue().getRequesterFormIds());
  }

  /**
   * Refused or invalid requester forms must stop creation before any status or row is written.
   */
  @Test
  public void aRefusedRequesterFormWritesNothing() throws Exception {
    doThrow(new IllegalArgumentException("forms.form.notApplicable")).when(plugin)
                                                                     .checkRequesterForms(any(), anyLong(), any(), any());
    WorkFlow refused = newWorkFlow(ProjectMode.EXISTING);
    refused.setProjectId(PROJECT_ID);
    refused.setRequesterFormIds(List.of(63L));

    assertEquals("forms.form.notApplicable", assertThrows(IllegalArgumentException.class,
                                                          () -> processesService.createWorkFlow(refused, ADMIN_ID))
                                                                                                                   .getMessage());
    WorkFlow noForm = newWorkFlow(ProjectMode.EXISTING);
    noForm.setProjectId(PROJECT_ID);
    noForm.setRequesterFormIds(Arrays.asList(63L, 0L));
    // The plugin is still stubbed to throw forms.form.notApplicable, yet the message is
    // requesterFormInvalid, so the service rejects id 0 before asking the plugin.
    assertEquals("processes.workflow.requesterFormInvalid", assertThrows(IllegalArgumentException.class,
                                                                         () -> processesService.createWorkFlow(noForm,
                                                                                                               ADMIN_ID))
                                                                                                  .getMessage());
    // Running the plugin's own checkRequesterForms shows that it refuses with the same code the
    // service uses when no plugin is registered.
    doCallRealMethod().when(plugin).checkRequesterForms(any(), anyLong(), any(), any());
    assertEquals("processes.workflow.formUnsupported", assertThrows(IllegalArgumentException.class,
                                                                    () -> processesService.createWorkFlow(refused,
                                                                                                          ADMIN_ID))
                                                                                   .getMessage());

    // These checks cover all three refused creations above.
    verify(statusService, never()).createStatus(any(), any());
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
  }

  /**
   * An update keeps the stored requester forms when none are stated, and checks only newly added
   * ones.
   */
  @Test
  public void anUpdateKeepsOrChecksTheRequesterForms() throws Exception {
    WorkFlow stored = storedWorkFlow(true);
    stored.setRequesterFormIds(List.of(63L));
    // This replaces the setUp stub for the editor, so the stored workflow carries requester form
    // 63.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, EDITOR_ID)).thenReturn(stored);
    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);

    WorkFlow unchanged = storedWorkFlow(true);
    unchanged.setRequesterFormIds(List.of(63L));
    // Stating the stored [63] again is no change.
    assertEquals("there are no changes to save", assertThrows(IllegalArgumentException.class,
                                                              () -> processesService.updateWorkFlow(unchanged,
                                                                                                    EDITOR_ID))
                                                                                                               .getMessage());

    WorkFlow titleEdit = storedWorkFlow(true);
    titleEdit.setTitle("Renamed");
    // titleEdit never states requester forms, so the saved workflow must inherit the stored [63]
    // without asking the plugin.
    processesService.updateWorkFlow(titleEdit, EDITOR_ID);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals("a save that does not state them keeps the stored ones", List.of(63L), saved.getValue().getRequesterFormIds());
    verify(plugin, never()).checkRequesterForms(any(), anyLong(), any(), any());

    WorkFlow changed = storedWorkFlow(true);
    // projectId 99 is requested, yet the check below expects PROJECT_ID, so the project comes from
    // the stored workflow.
    changed.setProjectId(99L);
    changed.setRequesterFormIds(List.of(64L, 63L));
    processesService.updateWorkFlow(changed, EDITOR_ID);
    InOrder order = inOrder(plugin, processesStorage);
    // Only 64 is new compared with the stored [63], so only [64] is checked.
    order.verify(plugin)
         .checkRequesterForms(eq(WORKFLOW_ID), eq(PROJECT_ID), eq(List.of(64L)), any(Identity.class));
    order.verify(processesStorage)
         .saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    // The saved list merges the request into sorted order: [64, 63] becomes [63, 64].
    assertEquals(List.of(63L, 64L), saved.getValue().getRequesterFormIds());

    WorkFlow cleared = storedWorkFlow(true);
    // An empty list clears the forms and needs no approval.
    cleared.setRequesterFormIds(List.of());
    processesService.updateWorkFlow(cleared, EDITOR_ID);
    // times(3) counts the rename, the change and the clearing; the unchanged update did not save.
    verify(processesStorage, times(3)).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(), saved.getValue().getRequesterFormIds());
    // The default times(1) over the whole test shows that only the adding update asked the plugin.
    verify(plugin).checkRequesterForms(any(), anyLong(), any(), any());
  }

  /**
   * Requester forms are read by workflow id alone, with no user.
   */
  @Test
  public void theRequesterFormsAreReadForTheFormsAddOn() {
    when(processesStorage.getRequesterFormIds(WORKFLOW_ID)).thenReturn(List.of(63L, 64L));

    assertEquals(List.of(63L, 64L), processesService.getRequesterFormIds(WORKFLOW_ID));
    // The read must not load the workflow through getWorkFlowById with a null user.
    verify(processesStorage, never()).getWorkFlowById(eq(WORKFLOW_ID), isNull());
  }

  /**
   * Builds an unsaved workflow: its id keeps the default the saveWorkFlow stub treats as new, and
   * it has no project id unless a test sets one.
   */
  private WorkFlow newWorkFlow(ProjectMode projectMode) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setTitle("Leave request");
    workFlow.setSpaceId(SPACE_ID);
    workFlow.setProjectMode(projectMode);
    workFlow.setRequestsCreators(new ArrayList<>());
    return workFlow;
  }

  /**
   * Builds a fresh copy of the workflow storage holds for id 7, with project 10 and an ACL whose
   * canEdit decides whether the user may edit it.
   */
  private static WorkFlow storedWorkFlow(boolean canEdit) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    workFlow.setTitle("Leave request");
    workFlow.setSpaceId(SPACE_ID);
    workFlow.setProjectId(PROJECT_ID);
    workFlow.setRequestsCreators(new ArrayList<>());
    ProcessPermission acl = new ProcessPermission();
    acl.setCanEdit(canEdit);
    workFlow.setAcl(acl);
    return workFlow;
  }

  /**
   * Wires an identity id to a social identity with that id as its string id, and the username to a
   * security Identity holding the memberships. This lets the service go from id to username to
   * memberships.
   */
  private void mockUser(long identityId, String username, MembershipEntry... memberships) {
    org.welvelix.social.core.identity.model.Identity identity =
                                                                 new org.welvelix.social.core.identity.model.Identity("organization",
                                                                                                                         username);
    identity.setId(String.valueOf(identityId));
    identity.setEnable(true);

    when(identityManager.getIdentity(identityId)).thenReturn(identity);
    when(userACL.getUserIdentity(username)).thenReturn(new Identity(username, Arrays.asList(memberships)));
  }

}
