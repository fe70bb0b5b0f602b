/*
 * Tests that updateWorkFlow treats a workflow's managing project like any other editable property.
 * An existing project of the workflow's space, or a new project created there, replaces the stored
 * one, requests a move and broadcasts an event. Ineligible projects, space changes without a
 * matching project, labels of another project and a denied permission are refused before anything
 * is saved. setUp wires mocked spaces, users, projects, statuses and one stored workflow. Each
 * test then submits a partial WorkFlow from update() and uses argument captors to inspect what
 * reaches ProcessesStorage, StatusService and ListenerService.
 */
package org.welvelix.processes.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.constant.ProjectMode;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.attachments.model.Attachment;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * The managing project of a workflow changes like any other property, by any editor of the
 * process, under the same permission model.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class ProcessesServiceProjectChangeTest {

  /**
   * Shared by the stored workflow and every update() result, so each submitted update targets that
   * same stored workflow.
   */
  private static final long              WORKFLOW_ID            = 7L;

  /**
   * The managing space of the stored workflow; space() makes it resolvable both by this id and by
   * SPACE_GROUP.
   */
  private static final String            SPACE_ID               = "3";

  private static final String            SPACE_GROUP            = "/spaces/hr";

  /**
   * A second space, used as the target of space changes and as the home of a project the editor
   * may not pick.
   */
  private static final String            OTHER_SPACE_ID         = "4";

  private static final String            OTHER_GROUP            = "/spaces/sales";

  /**
   * Holds the "/platform/processes" membership with role "*" in mockUser, and is the user that
   * performs the space changes.
   */
  private static final long              ADMIN_ID               = 1L;

  /**
   * Holds only the manager role of SPACE_GROUP, so its checks rest on that space membership.
   */
  private static final long              EDITOR_ID              = 2L;

  /**
   * The project the stored workflow starts with; an update naming it again is expected to count as
   * no move.
   */
  private static final long              STORED_ID              = 11L;

  private static final long              TARGET_ID              = 10L;

  private static final long              OTHER_SPACE_PROJECT_ID = 20L;

  /**
   * Registered as a project of the managing space, but setUp replaces its manager set with a
   * single user name, which makes it ineligible.
   */
  private static final long              TASKS_APP_ID           = 12L;

  /**
   * Gets its own status list in setUp, "To Do" and "request" with ids 1300 and 1301, instead of
   * the shared three columns.
   */
  private static final long              OWN_COLUMNS_ID         = 13L;

  @Mock
  private LabelService                   labelService;

  @Mock
  private ListenerService                listenerService;

  @Mock
  private ProcessesStorage               processesStorage;

  @Mock
  private ProjectService                 projectService;

  @Mock
  private IdentityManager                identityManager;

  @Mock
  private UserACL                        userACL;

  @Mock
  private SpaceService                   spaceService;

  @Mock
  private ProcessesAttachmentService     processesAttachmentService;

  @Mock
  private StatusService                  statusService;

  @Mock
  private ProcessTranslationService      processTranslationService;

  @Mock
  private RequestValuesPlugin            plugin;

  /**
   * Wrapped in a Mockito spy in setUp, so its own save methods can be stubbed while the storage
   * calls stay real mock interactions.
   */
  private ProcessesServiceImpl           processesService;

  /**
   * The storage returns this single instance for both users, so a test that changes its ACL
   * changes what every lookup sees.
   */
  private WorkFlow                       storedWorkFlow;

  @BeforeEach
  void setUp() throws Exception {
    // Built with the ten collaborators in constructor order; the plugin mock is not among them and
    // is only attached by addRequestValuesPlugin in the form test.
    processesService = spy(new ProcessesServiceImpl(processesStorage,
                                                    projectService,
                                                    identityManager,
                                                    userACL,
                                                    spaceService,
                                                    processesAttachmentService,
                                                    statusService,
                                                    labelService,
                                                    listenerService,
                                                    processTranslationService));
    // Route the writes through the spy so that the storage calls are observed
    doAnswer(invocation -> processesService.writeWorkFlowRows(invocation.getArgument(0),
                                                              invocation.getArgument(1)))
                                                                  .when(processesService)
                                                                  .saveWorkFlowRows(any(),
                                                                                    anyLong());
    // Same delegation for the three-argument save that also requests the move, so
    // requestProjectMove on the storage mock can be verified.
    doAnswer(invocation -> processesService.writeWorkFlowRowsAndRequestMove(invocation.getArgument(0),
                                                                            invocation.getArgument(1),
                                                                            invocation.getArgument(2)))
                                                                                .when(processesService)
                                                                                .saveWorkFlowRowsAndRequestMove(any(),
                                                                                                                anyLong(),
                                                                                                                anyString());
    // A created project carries an id before the workflow is saved
    when(processesStorage.createProject(any())).thenAnswer(invocation -> {
      // Stands in for persistence of a new project: it stamps project id 30 on the passed workflow
      // and returns it, which is why the NEW-mode test expects 30 on the saved workflow.
      WorkFlow created = invocation.getArgument(0);
      created.setProjectId(30L);
      return created;
    });
    // Echoes the workflow it is given, so the service goes on with the same object the captor
    // records.
    when(processesStorage.saveWorkFlow(any(WorkFlow.class),
                                       anyLong())).thenAnswer(invocation -> invocation.getArgument(0));
    // Attachment selection yields null for any ids, so no attachment work shapes these updates.
    when(processesAttachmentService.selectProcessAttachments(anyLong(),
                                                             anyLong(),
                                                             anyLong(),
                                                             (Attachment[]) any())).thenReturn(null);

    space(SPACE_ID, SPACE_GROUP);
    space(OTHER_SPACE_ID, OTHER_GROUP);
    // The admin's "*" role applies to the platform group; the editor is manager of the HR space
    // only.
    mockUser(ADMIN_ID, "admin", new MembershipEntry("/platform/processes", "*"));
    mockUser(EDITOR_ID, "editor", new MembershipEntry(SPACE_GROUP, "manager"));

    // Projects of the managing space, one of another space, and one managed by a single user
    project(STORED_ID, SPACE_GROUP);
    // TARGET_ID and OWN_COLUMNS_ID share the managing space's manager and member entries with
    // STORED_ID, so they are valid move targets.
    project(TARGET_ID, SPACE_GROUP);
    // Its manager and member entries name the sales group, so the editor may not choose it while
    // the workflow stays in the HR space.
    project(OTHER_SPACE_PROJECT_ID, OTHER_GROUP);
    ProjectDto tasksApp = project(TASKS_APP_ID, SPACE_GROUP);
    // Replacing the "manager:/spaces/hr" entry with a bare user name is what sets this project
    // apart from its space siblings.
    tasksApp.setManager(new HashSet<>(Set.of("john")));
    project(OWN_COLUMNS_ID, SPACE_GROUP);
    // Any project gets ids 1000, 1001 and 1002 from statuses(10L, ...). For OWN_COLUMNS_ID the
    // later, more specific stub wins and gives 1300 and 1301.
    when(statusService.getStatuses(anyLong())).thenReturn(statuses(10L, "To Do", "Request", "Done"));
    when(statusService.getStatuses(OWN_COLUMNS_ID)).thenReturn(statuses(OWN_COLUMNS_ID,
                                                                         "To Do",
                                                                         "request"));

    // The workflow as it is stored: with a label and two requester forms
    storedWorkFlow = new WorkFlow();
    storedWorkFlow.setId(WORKFLOW_ID);
    storedWorkFlow.setTitle("Leave");
    storedWorkFlow.setProjectId(STORED_ID);
    storedWorkFlow.setSpaceId(SPACE_ID);
    // Label 5 and forms 63 and 64 are the stored choices that the label and form tests expect to
    // be reset or re-checked after a move.
    storedWorkFlow.setLabels(List.of(new WorkFlowLabel(5L, "Former")));
    storedWorkFlow.setRequesterFormIds(List.of(63L, 64L));
    // All four permission flags are set here; the permission test clears two of them on this same
    // instance.
    storedWorkFlow.setAcl(new ProcessPermission(true, true, true, true));
    // Both users read the same stored workflow, so edits are judged against one state whoever
    // submits them.
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, ADMIN_ID)).thenReturn(storedWorkFlow);
    when(processesStorage.getWorkFlowById(WORKFLOW_ID, EDITOR_ID)).thenReturn(storedWorkFlow);
  }

  @Test
  void anExistingProjectOfTheSpaceReplacesTheStoredOneAndFlagsTheMove() throws Exception {
    // The editor moves the workflow to another project of its own space. The expected result is a
    // save carrying TARGET_ID, a move request and a broadcast naming "editor", and no status
    // creation.
    processesService.updateWorkFlow(update(ProjectMode.EXISTING, TARGET_ID), EDITOR_ID);

    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(TARGET_ID, saved.getValue().getProjectId());

    // The move is requested and announced
    verify(processesStorage).requestProjectMove(eq(WORKFLOW_ID), eq("editor"), anyLong());
    verify(listenerService).broadcast("exo.process.projectChanged", WORKFLOW_ID, "editor");
    // No status is created
    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));
  }

  @Test
  void anUpdateKeepingTheProjectFlagsNoMove() throws Exception {
    // Naming the stored project again in EXISTING mode is not a change.
    processesService.updateWorkFlow(update(ProjectMode.EXISTING, STORED_ID), EDITOR_ID);
    // With a null project mode, the TARGET_ID carried in the update is expected to be ignored, so
    // the save still holds STORED_ID.
    processesService.updateWorkFlow(update(null, TARGET_ID), EDITOR_ID);

    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage, times(2)).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    // Both captured saves must keep STORED_ID, and the never() checks below confirm that neither
    // call produced a move, a status or a broadcast.
    assertTrue(saved.getAllValues().stream().allMatch(workFlow -> workFlow.getProjectId() == STORED_ID));
    verify(processesStorage, never()).requestProjectMove(anyLong(), anyString(), anyLong());
    verify(statusService, never()).createStatus(any(ProjectDto.class), anyString());
    verify(listenerService, never()).broadcast(eq("exo.process.projectChanged"),
                                               any(),
                                               any());
  }

  @Test
  void anIneligibleProjectIsRefusedBeforeAnyWrite() {
    // The single-user manager set makes TASKS_APP_ID ineligible even though it is registered under
    // the managing space.
    IllegalArgumentException notTheTasks =
                                         assertThrows(IllegalArgumentException.class,
                                                      () -> processesService.updateWorkFlow(update(ProjectMode.EXISTING,
                                                                                                   TASKS_APP_ID),
                                                                                            EDITOR_ID));
    assertEquals("processes.project.notEligible", notTheTasks.getMessage());

    // A project whose entries name another space's group is refused while the workflow's space is
    // unchanged.
    IllegalArgumentException otherSpace =
                                        assertThrows(IllegalArgumentException.class,
                                                     () -> processesService.updateWorkFlow(update(ProjectMode.EXISTING,
                                                                                                  OTHER_SPACE_PROJECT_ID),
                                                                                           EDITOR_ID));
    assertEquals("processes.project.notEligible", otherSpace.getMessage());

    // Both refusals must come before the first storage write, the move request or any status
    // creation.
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
    verify(processesStorage, never()).requestProjectMove(anyLong(), anyString(), anyLong());
    verify(statusService, never()).createStatus(any(ProjectDto.class), anyString());
  }

  @Test
  void aNewProjectIsCreatedInTheManagingSpace() throws Exception {
    // NEW mode with project id 0 asks the service to create the project itself.
    processesService.updateWorkFlow(update(ProjectMode.NEW, 0L), EDITOR_ID);

    ArgumentCaptor<WorkFlow> creation = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).createProject(creation.capture());
    // The update carries no space id, so the created project is expected to take the stored
    // workflow's space, "3".
    assertEquals(SPACE_ID, creation.getValue().getSpaceId());

    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    // 30 is the id stamped by the createProject stub in setUp, so this shows the save follows
    // project creation.
    assertEquals(30L, saved.getValue().getProjectId());
    verify(processesStorage).requestProjectMove(eq(WORKFLOW_ID), eq("editor"), anyLong());
  }

  @Test
  void aSpaceChangeComesWithAProjectOfTheNewSpace() throws Exception {
    // A space change without a project must not strand the workflow
    WorkFlow missingTheProject = update(null, 0L);
    missingTheProject.setSpaceId(OTHER_SPACE_ID);
    IllegalArgumentException refusal =
                                     assertThrows(IllegalArgumentException.class,
                                                  () -> processesService.updateWorkFlow(missingTheProject,
                                                                                         ADMIN_ID));
    assertEquals("processes.project.notEligible", refusal.getMessage());

    // Keeping the HR project STORED_ID while switching to the sales space is refused the same way.
    WorkFlow keepingTheProject = update(ProjectMode.EXISTING, STORED_ID);
    keepingTheProject.setSpaceId(OTHER_SPACE_ID);
    assertThrows(IllegalArgumentException.class, () -> processesService.updateWorkFlow(keepingTheProject, ADMIN_ID));
    // Neither refusal wrote anything, so the single save verified below belongs to the matching
    // pair.
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());

    // The matching pair
    WorkFlow both = update(ProjectMode.EXISTING, OTHER_SPACE_PROJECT_ID);
    both.setSpaceId(OTHER_SPACE_ID);
    processesService.updateWorkFlow(both, ADMIN_ID);
    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals(OTHER_SPACE_PROJECT_ID, saved.getValue().getProjectId());
    assertEquals(OTHER_SPACE_ID, saved.getValue().getSpaceId());
  }

  @Test
  void aProjectChangeResetsTheLabelsToTheNewProjectsOnes() throws Exception {
    // The stored labels do not survive a move
    processesService.updateWorkFlow(update(ProjectMode.EXISTING, TARGET_ID), EDITOR_ID);
    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(), saved.getValue().getLabels());

    LabelDto targetLabel = new LabelDto();
    targetLabel.setId(8L);
    targetLabel.setName("Urgent");
    // The label's project is the ProjectDto registered for TARGET_ID, which lets the service match
    // it to the new project.
    targetLabel.setProject(projectService.getProject(TARGET_ID));
    // From here on TARGET_ID lists label 8, and getLabel resolves both ids to DTOs that name their
    // projects.
    when(labelService.findLabelsByProject(eq(TARGET_ID),
                                          any(),
                                          anyInt(),
                                          anyInt())).thenReturn(List.of(targetLabel));
    when(labelService.getLabel(8L)).thenReturn(targetLabel);

    // A label of the new project belongs ; one of the former project is refused
    LabelDto formerProjectLabel = new LabelDto();
    formerProjectLabel.setId(5L);
    formerProjectLabel.setName("Former");
    formerProjectLabel.setProject(projectService.getProject(STORED_ID));
    when(labelService.getLabel(5L)).thenReturn(formerProjectLabel);

    WorkFlow withTheRightLabel = update(ProjectMode.EXISTING, TARGET_ID);
    withTheRightLabel.setLabels(List.of(new WorkFlowLabel(8L, "Urgent")));
    processesService.updateWorkFlow(withTheRightLabel, EDITOR_ID);
    // The captor keeps every capture, so times(2) counts both saves of this test and getValue()
    // returns the latest one.
    verify(processesStorage, times(2)).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(8L), saved.getValue().getLabels().stream().map(WorkFlowLabel::getId).toList());

    // Label 5 resolves to a DTO of STORED_ID, so submitting it with a move to TARGET_ID must fail
    // with "processes.label.notInProject".
    WorkFlow withAFormerLabel = update(ProjectMode.EXISTING, TARGET_ID);
    withAFormerLabel.setLabels(List.of(new WorkFlowLabel(5L, "Former")));
    IllegalArgumentException refusal =
                                    assertThrows(IllegalArgumentException.class,
                                                 () -> processesService.updateWorkFlow(withAFormerLabel,
                                                                                       EDITOR_ID));
    assertEquals("processes.label.notInProject", refusal.getMessage());
  }

  @Test
  void aProjectChangeKeepsOnlyTheRequesterFormsTheNewProjectGives() throws Exception {
    // Form 64 is refused whatever the project
    processesService.addRequestValuesPlugin(plugin);
    // Throws only when the forms argument is exactly the list [64]. For 63 to survive while 64
    // drops, each form must be checked on its own.
    doThrow(new IllegalArgumentException("forms.form.notApplicable")).when(plugin)
                                                                     .checkRequesterForms(any(),
                                                                                          anyLong(),
                                                                                          eq(List.of(64L)),
                                                                                          any());
    // And any check against the former project is refused
    doThrow(new IllegalArgumentException("forms.form.notApplicable")).when(plugin)
                                                                     .checkRequesterForms(any(),
                                                                                          eq(STORED_ID),
                                                                                          any(),
                                                                                          any());

    // No forms are submitted, so the stored forms 63 and 64 are re-checked and only 63 remains.
    processesService.updateWorkFlow(update(ProjectMode.EXISTING, TARGET_ID), EDITOR_ID);
    ArgumentCaptor<WorkFlow> saved = ArgumentCaptor.forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(63L),
                 saved.getValue().getRequesterFormIds(),
                 "the stored choice, re-checked against the new project");

    // Ticked forms are filtered and deduplicated the same way
    WorkFlow ticked = update(ProjectMode.EXISTING, TARGET_ID);
    // Submitting 64, 63 and 63 must yield just [63]: 64 is refused and the duplicate 63 collapses
    // into one entry.
    ticked.setRequesterFormIds(Arrays.asList(64L, 63L, 63L));
    processesService.updateWorkFlow(ticked, EDITOR_ID);
    verify(processesStorage, times(2)).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(63L), saved.getValue().getRequesterFormIds(), "the ticked forms, re-checked against the new project");

    // The project created in NEW mode is expected to offer no forms yet, so the saved list is
    // empty.
    processesService.updateWorkFlow(update(ProjectMode.NEW, 0L), EDITOR_ID);
    verify(processesStorage, times(3)).saveWorkFlow(saved.capture(), eq(EDITOR_ID));
    assertEquals(List.of(), saved.getValue().getRequesterFormIds(), "a new project gives no form yet");
  }

  @Test
  void anEditorWhoMayNotEditTheProcessChangesNothing() {
    // Permission is evaluated on the process
    storedWorkFlow.setAcl(new ProcessPermission(true, false, false, true));

    // The refusal is IllegalAccessException, unlike the IllegalArgumentException of the
    // eligibility checks, and nothing is written.
    assertThrows(IllegalAccessException.class,
                 () -> processesService.updateWorkFlow(update(ProjectMode.EXISTING, TARGET_ID), EDITOR_ID));
    verify(statusService, never()).createStatus(any(ProjectDto.class), anyString());
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
    verify(processesStorage, never()).requestProjectMove(anyLong(), anyString(), anyLong());
  }

  /**
   * Builds a partial submission with only id, title, project mode and project id. Space, labels
   * and forms stay unset unless a test sets them, so anything expected in them comes from the
   * stored workflow.
   */
  private WorkFlow update(ProjectMode projectMode, long projectId) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(WORKFLOW_ID);
    workFlow.setTitle("Leave request");
    workFlow.setProjectMode(projectMode);
    workFlow.setProjectId(projectId);
    return workFlow;
  }

  /**
   * Registers the space under both its id and its group id, so lookups in either direction resolve
   * to the same Space.
   */
  private void space(String id, String groupId) {
    Space space = new Space();
    space.setId(id);
    space.setGroupId(groupId);
    when(spaceService.getSpaceById(id)).thenReturn(space);
    when(spaceService.getSpaceByGroupId(groupId)).thenReturn(space);
  }

  /**
   * Makes a project whose manager entry is "manager:" plus the space group and whose participator
   * entry is "member:" plus that group. The DTO is returned so setUp can alter it after it is
   * stubbed.
   */
  private ProjectDto project(long id, String spaceGroupId) throws Exception {
    ProjectDto project = new ProjectDto();
    project.setId(id);
    project.setName("Project " + id);
    project.setManager(new HashSet<>(Set.of("manager:" + spaceGroupId)));
    project.setParticipator(new HashSet<>(Set.of("member:" + spaceGroupId)));
    when(projectService.getProject(id)).thenReturn(project);
    return project;
  }

  /**
   * Status ids start at projectId * 100 and rise by one per name: statuses(10L, "To Do",
   * "Request", "Done") gives 1000, 1001 and 1002.
   */
  private static List<StatusDto> statuses(long projectId, String... names) {
    List<StatusDto> statuses = new ArrayList<>();
    long id = projectId * 100;
    for (String name : names) {
      StatusDto status = new StatusDto();
      status.setId(id++);
      status.setName(name);
      statuses.add(status);
    }
    return statuses;
  }

  /**
   * Stubs two identities per user: the social one by numeric id, enabled, and the platform one by
   * username carrying the given memberships.
   */
  private void mockUser(long identityId, String username, MembershipEntry... memberships) {
    Identity identity = new Identity("organization", username);
    identity.setId(String.valueOf(identityId));
    identity.setEnable(true);
    when(identityManager.getIdentity(identityId)).thenReturn(identity);
    when(userACL.getUserIdentity(username)).thenReturn(new org.welvelix.services.security.Identity(username,
                                                                                                      Arrays.asList(memberships)));
  }
}
