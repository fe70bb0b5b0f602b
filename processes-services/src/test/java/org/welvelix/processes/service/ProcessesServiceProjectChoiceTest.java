/*
 * Tests how ProcessesServiceImpl chooses a project for a process: listing a space's eligible
 * projects, listing an eligible project's labels, and creating a workflow in a new or an existing
 * project. setUp wraps the real service in a Mockito spy over mocked collaborators and seeds five
 * projects that findProjects returns for the space's manager and member memberships. It also
 * creates three users: an administrator, a space manager and a plain member. Each test calls the
 * service, then checks the results and error codes it returns. It also checks which storage,
 * status, label and listener calls happen, and in what order.
 */
package org.welvelix.processes.service;

import static java.util.Arrays.asList;
import static org.welvelix.processes.service.ProcessesServiceImpl.isAttachedToSpace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.common.ContainerTransactional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.constant.ProjectMode;
import org.welvelix.processes.model.EligibleProject;
import org.welvelix.processes.model.EligibleProjects;
import org.welvelix.processes.model.ProcessReference;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.exception.EntityNotFoundException;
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
 * Unit tests of the project choice when a process moves to the step of
 * creating its project : the list of the eligible projects of the Space, its
 * reading and the attachment of an existing one to a new process.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ProcessesServiceProjectChoiceTest {

  /**
   * Id of the only space getSpaceById knows; any other id, such as "99", gets Mockito's null,
   * which the tests expect to surface as ObjectNotFoundException when listing and as
   * processes.project.notEligible when creating.
   */
  private static final String SPACE_ID = "3";

  private static final String SPACE_GROUP = "/spaces/hr";

  /**
   * Memberships are written as "role:group"; a project counts as attached to the space only when
   * its managers and participators use these two expressions for SPACE_GROUP, with individual
   * usernames allowed beside them.
   */
  private static final String SPACE_MANAGER = "manager:/spaces/hr";

  private static final String SPACE_MEMBER = "member:/spaces/hr";

  /**
   * Social identity ids passed as the acting user; mockUser ties each to a username and its
   * memberships.
   */
  private static final long ADMIN_ID = 1L;

  private static final long SPACE_MANAGER_ID = 2L;

  private static final long MEMBER_ID = 3L;

  /**
   * ATTACHED_ID, ATTACHED_2_ID and OWN_COLUMNS_ID are attached to the space. TASKS_APP_ID lacks
   * the manager membership, and OTHER_GROUP_ID has a participator from another space, so those two
   * are expected to be filtered out.
   */
  private static final long ATTACHED_ID = 10L;

  private static final long ATTACHED_2_ID = 11L;

  private static final long TASKS_APP_ID = 12L;

  private static final long OWN_COLUMNS_ID = 13L;

  private static final long OTHER_GROUP_ID = 14L;

  @Mock
  private LabelService labelService;

  @Mock
  private ListenerService listenerService;

  @Mock
  private ProcessesStorage processesStorage;

  @Mock
  private ProjectService projectService;

  @Mock
  private IdentityManager identityManager;

  @Mock
  private UserACL userACL;

  @Mock
  private SpaceService spaceService;

  @Mock
  private ProcessesAttachmentService processesAttachmentService;

  @Mock
  private StatusService statusService;

  @Mock
  private ProcessTranslationService processTranslationService;

  /**
   * Held as a spy so tests can verify and reorder-check calls to saveWorkFlowRows and make it
   * throw, while every other method runs for real.
   */
  private ProcessesServiceImpl processesService;

  private Space space;

  @Before
  public void setUp() throws Exception {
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
    // doAnswer(...).when(spy) stubs without running the real method, and it routes
    // saveWorkFlowRows to writeWorkFlowRows. The real row writing therefore still happens, while
    // the call stays visible to InOrder checks and can be replaced by doThrow in a test.
    doAnswer(invocation -> processesService.writeWorkFlowRows(invocation.<WorkFlow> getArgument(0),
                                                              invocation.<Long> getArgument(1)))
                                                                                                .when(processesService)
                                                                                                .saveWorkFlowRows(any(),
                                                                                                                  anyLong());
    // Echoes the workflow back unchanged, so a new project keeps the project id it was sent with
    // (0 in these tests) unless a test supplies its own answer.
    when(processesStorage.createProject(any())).thenAnswer(invocation -> invocation.getArgument(0));

    space = new Space();
    space.setId(SPACE_ID);
    space.setGroupId(SPACE_GROUP);
    // getSpaceById is stubbed only for SPACE_ID, which gives the unknown-space cases their null.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space);

    // The administrator's only membership is on /platform/processes with any role; the tests
    // expect this user to list, read and create in every case where the others are refused.
    mockUser(ADMIN_ID, "admin", new MembershipEntry("/platform/processes", "*"));
    mockUser(SPACE_MANAGER_ID, "spacemanager", new MembershipEntry(SPACE_GROUP, "manager"));
    mockUser(MEMBER_ID, "member", new MembershipEntry(SPACE_GROUP, "member"));
    // Only the space manager is reported as manager; the member falls back to Mockito's false,
    // which the tests expect to end in IllegalAccessException.
    when(spaceService.isManager(space, "spacemanager")).thenReturn(true);

    // Extra usernames john and mary sit beside the space memberships, and the first test expects
    // such a project to stay attached.
    ProjectDto attached = ProcessesServiceProjectChoiceTest.project(ATTACHED_ID,
                                                                    "B project",
                                                                    Set.of(SPACE_MANAGER, "john"),
                                                                    Set.of(SPACE_MEMBER, "mary"));
    ProjectDto attached2 = ProcessesServiceProjectChoiceTest.project(ATTACHED_2_ID,
                                                                     "A project",
                                                                     Set.of(SPACE_MANAGER),
                                                                     Set.of(SPACE_MEMBER));
    ProjectDto tasksApp = ProcessesServiceProjectChoiceTest.project(TASKS_APP_ID,
                                                                    "Tasks app project",
                                                                    Set.of("john"),
                                                                    Set.of(SPACE_MEMBER));
    // Attached like the others, but setUp gives it a "request" column instead of "Done", so a test
    // can check that differing columns are left alone.
    ProjectDto conflict = ProcessesServiceProjectChoiceTest.project(OWN_COLUMNS_ID,
                                                                    "Own columns",
                                                                    Set.of(SPACE_MANAGER),
                                                                    Set.of(SPACE_MEMBER));
    ProjectDto otherGroup = ProcessesServiceProjectChoiceTest.project(OTHER_GROUP_ID,
                                                                      "Other group",
                                                                      Set.of(SPACE_MANAGER),
                                                                      Set.of(SPACE_MEMBER, "member:/spaces/it"));
    // Matches only when the memberships arrive as exactly [manager, member], with a null second
    // argument and offset and limit 0, so the whole list is fetched and any paging must happen
    // afterwards. The list order is kept by the filter: after dropping projects 12 and 14, the
    // eligible ids are [11, 10, 13].
    when(projectService.findProjects(eq(asList(SPACE_MANAGER, SPACE_MEMBER)), isNull(), any(OrderBy.class), eq(0), eq(0)))
                                                                                                                          .thenReturn(List.of(attached2,
                                                                                                                                              attached,
                                                                                                                                              tasksApp,
                                                                                                                                              conflict,
                                                                                                                                              otherGroup));

    // Lets creation look up each seeded project by id; ids not listed here, such as 0, get null.
    for (ProjectDto project : List.of(attached, attached2, tasksApp, conflict, otherGroup)) {
      when(projectService.getProject(project.getId())).thenReturn(project);
    }

    // Any project gets statuses 1000 "To Do" and 1001 "Done", since statuses() numbers them from
    // projectId * 100. The next, more specific stub wins for project 13, which gets 1300 "To Do"
    // and 1301 "request".
    when(statusService.getStatuses(anyLong())).thenReturn(statuses(ATTACHED_ID, "To Do", "Done"));
    when(statusService.getStatuses(OWN_COLUMNS_ID)).thenReturn(statuses(OWN_COLUMNS_ID, "To Do", "request"));

    // Returning the argument lets tests capture the workflow that was saved and read its project
    // id and labels.
    when(processesStorage.saveWorkFlow(any(WorkFlow.class), anyLong())).thenAnswer(invocation -> invocation.getArgument(0));
  }

  @Test
  public void aProjectIsAttachedToTheSpaceOfItsManagerMembershipOnly() {
    // isAttachedToSpace needs the manager membership of exactly this group. Every group-based
    // participator must belong to the same group, and a bare username is allowed in either set.
    assertTrue(isAttachedToSpace(project(1L, "p", Set.of(SPACE_MANAGER), Set.of(SPACE_MEMBER)), SPACE_GROUP));
    assertTrue("users added one by one are allowed",
               isAttachedToSpace(project(1L, "p", Set.of(SPACE_MANAGER, "john"), Set.of(SPACE_MEMBER, "mary")), SPACE_GROUP));

    assertFalse("a Tasks app project with the space among its participants",
                isAttachedToSpace(project(1L, "p", Set.of("john"), Set.of(SPACE_MEMBER)), SPACE_GROUP));
    assertFalse("another space's manager membership",
                isAttachedToSpace(project(1L, "p", Set.of(SPACE_MANAGER, "manager:/spaces/it"), Set.of(SPACE_MEMBER)),
                                  SPACE_GROUP));
    assertFalse("another group among the participants",
                isAttachedToSpace(project(1L, "p", Set.of(SPACE_MANAGER), Set.of(SPACE_MEMBER, "/platform/users")),
                                  SPACE_GROUP));
    // "/spaces/hr_team" only starts like "/spaces/hr", so a prefix comparison would wrongly accept
    // it; the empty participator set adds no member membership either.
    assertFalse("a space whose group id merely starts like this one",
                isAttachedToSpace(project(1L, "p", Set.of("manager:/spaces/hr_team"), Set.of()), SPACE_GROUP));
  }

  @Test
  public void aSpaceManagerListsTheEligibleProjectsWithTheirProcesses() throws Exception {
    // Stubbed only for exactly these ids in this order with 3L. Any other argument yields
    // Mockito's empty map, so projects without an entry are expected to carry an empty workflow
    // list, as the assertion on index 0 shows.
    when(processesStorage.findProcessesOfProjects(List.of(ATTACHED_2_ID, ATTACHED_ID, OWN_COLUMNS_ID),
                                                  3L)).thenReturn(Map.of(ATTACHED_ID,
                                                                         List.of(new ProcessReference(7L,
                                                                                                      "Expense report"))));

    EligibleProjects projects = processesService.listEligibleProjects(SPACE_ID, 0, 0, SPACE_MANAGER_ID);

    // The size counts the eligible projects after filtering: 3 of the 5 returned by findProjects.
    assertEquals(3, projects.getSize());
    assertEquals(List.of(ATTACHED_2_ID, ATTACHED_ID, OWN_COLUMNS_ID),
                 projects.getProjects().stream().map(EligibleProject::getId).toList());
    assertEquals(List.of(), projects.getProjects().get(0).getWorkflows());
    assertEquals(List.of(new ProcessReference(7L, "Expense report")), projects.getProjects().get(1).getWorkflows());
  }

  @Test
  public void aPageIsCutAfterTheFilter() throws Exception {
    // Arguments are space, offset, limit and user. Over the filtered list [11, 10, 13], offset 1
    // and limit 1 give [10], while the size still reports the filtered total of 3, not the page
    // length.
    EligibleProjects page = processesService.listEligibleProjects(SPACE_ID, 1, 1, ADMIN_ID);

    assertEquals(3, page.getSize());
    assertEquals(List.of(ATTACHED_ID), page.getProjects().stream().map(EligibleProject::getId).toList());

    // Offset 5 is past the three eligible projects and gives an empty page; offset 2 gives the
    // last one, 13.
    assertEquals(List.of(), processesService.listEligibleProjects(SPACE_ID, 5, 1, ADMIN_ID).getProjects());
    assertEquals(List.of(OWN_COLUMNS_ID),
                 processesService.listEligibleProjects(SPACE_ID, 2, 1, ADMIN_ID)
                                 .getProjects()
                                 .stream()
                                 .map(EligibleProject::getId)
                                 .toList());
  }

  @Test
  public void onlyAnAdministratorOrASpaceManagerListsTheProjects() {
    // The member is neither administrator nor space manager.
    assertThrows(IllegalAccessException.class,
                 () -> processesService.listEligibleProjects(SPACE_ID, 0, 0, MEMBER_ID));

    // "99" and null both reach getSpaceById unstubbed, get null, and are expected to fail as a
    // missing object rather than as an access refusal.
    assertThrows(ObjectNotFoundException.class,
                 () -> processesService.listEligibleProjects("99", 0, 0, ADMIN_ID));
    assertThrows(ObjectNotFoundException.class,
                 () -> processesService.listEligibleProjects(null, 0, 0, ADMIN_ID));

    // Each refusal must happen before any process lookup for the projects.
    verify(processesStorage, never()).findProcessesOfProjects(any(), anyLong());
  }

  @Test
  public void aProcessCreatedInAnExistingProjectKeepsItAndItsColumns() throws Exception {
    // An existing project already has its columns, so creation must neither add a status nor
    // create the initial set.
    when(statusService.getStatuses(ATTACHED_ID)).thenReturn(statuses(ATTACHED_ID, "To Do", "Done"));

    processesService.createWorkFlow(newWorkFlow(ProjectMode.EXISTING, ATTACHED_ID), ADMIN_ID);

    ArgumentCaptor<WorkFlow> saved = forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals(ATTACHED_ID, saved.getValue().getProjectId());

    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));
    verify(statusService, never()).createInitialStatuses(nullable(ProjectDto.class));
  }

  /**
   * Each of these ids must fail with the same notEligible code. Project 12 is not attached, 14 has
   * a foreign participator, 0 gets null from getProject, and 404 makes getProject throw
   * EntityNotFoundException, which must not escape as such.
   */
  @Test
  public void aProjectTheEditorWouldNotOfferIsRefused() throws Exception {
    when(projectService.getProject(404L)).thenThrow(new EntityNotFoundException(404L, ProjectDto.class));

    for (long projectId : new long[] { TASKS_APP_ID, OTHER_GROUP_ID, 0L, 404L }) {
      IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                      () -> processesService.createWorkFlow(newWorkFlow(ProjectMode.EXISTING,
                                                                                                        projectId),
                                                                                            ADMIN_ID));
      assertEquals("processes.project.notEligible", refusal.getMessage());
    }

    // The project itself is eligible here, but space "99" is unknown, and this is also refused as
    // notEligible rather than with ObjectNotFoundException.
    WorkFlow inAnUnknownSpace = newWorkFlow(ProjectMode.EXISTING, ATTACHED_ID);
    inAnUnknownSpace.setSpaceId("99");
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> processesService.createWorkFlow(inAnUnknownSpace, ADMIN_ID));
    assertEquals("processes.project.notEligible", refusal.getMessage());

    // All the refusals above must happen before any workflow is saved or any column is created.
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
    verify(statusService, never()).createStatus(any(), anyString());
  }

  @Test
  public void aProjectWithItsOwnColumnNamesIsKeptAsItIs() throws Exception {
    // Project 13's columns are "To Do" and "request", and the test expects them to be kept without
    // adding a missing "Done".
    processesService.createWorkFlow(newWorkFlow(ProjectMode.EXISTING, OWN_COLUMNS_ID), ADMIN_ID);

    ArgumentCaptor<WorkFlow> saved = forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals(OWN_COLUMNS_ID, saved.getValue().getProjectId());

    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));
  }

  @Test
  public void aNewProjectNeverKeepsTheProjectIdSent() throws Exception {
    // Both NEW and a null mode are expected to create a project. The id 10 sent with the request
    // is dropped: createProject echoes the workflow, and the saved id must be 0. Because
    // getProject is never called, the sent id is not even looked up.
    processesService.createWorkFlow(newWorkFlow(ProjectMode.NEW, ATTACHED_ID), ADMIN_ID);
    processesService.createWorkFlow(newWorkFlow(null, ATTACHED_ID), ADMIN_ID);

    ArgumentCaptor<WorkFlow> saved = forClass(WorkFlow.class);
    verify(processesStorage, times(2)).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    saved.getAllValues().forEach(workFlow -> assertEquals(0L, workFlow.getProjectId()));

    verify(projectService, never()).getProject(anyLong());
    verify(statusService, never()).createStatus(any(), anyString());
  }

  @Test
  public void aSpaceManagerCannotCreateAProcessInAnExistingProject() {
    // Creating in an existing project is stricter than listing: a space manager may list projects
    // but is refused here, and nothing is written.
    assertThrows(IllegalAccessException.class,
                 () -> processesService.createWorkFlow(newWorkFlow(ProjectMode.EXISTING, ATTACHED_ID), SPACE_MANAGER_ID));

    verify(statusService, never()).createStatus(any(), anyString());
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
  }

  @Test
  public void anExistingProjectGivesItsLabelsAndGetsTheMissingOnes() throws Exception {
    // Stored labels of project 10: Holiday (101) and Urgent (102). The createLabel answer gives
    // each new label the id 103.
    LabelDto holiday = label(101L, "Holiday", ATTACHED_ID);
    LabelDto urgent = label(102L, "Urgent", ATTACHED_ID);
    when(labelService.getLabel(101L)).thenReturn(holiday);
    when(labelService.findLabelsByProject(eq(ATTACHED_ID), any(), eq(0), eq(0))).thenReturn(List.of(urgent, holiday));
    when(labelService.createLabel(any(LabelDto.class))).thenAnswer(invocation -> {
      LabelDto createdLabel = invocation.getArgument(0);
      createdLabel.setId(103L);
      return createdLabel;
    });

    WorkFlow workFlow = newWorkFlow(ProjectMode.EXISTING, ATTACHED_ID);
    // Label 101 is sent with a client name but must come back under its stored name. " urgent "
    // must match the existing Urgent by name after trimming and ignoring case. "New one" and "new
    // ONE" are the same name, so only one label may be created.
    workFlow.setLabels(List.of(new WorkFlowLabel(101L, "renamed by the client"),
                               new WorkFlowLabel(0L, " urgent "),
                               new WorkFlowLabel(0L, "New one"),
                               new WorkFlowLabel(0L, "new ONE")));

    processesService.createWorkFlow(workFlow, ADMIN_ID);

    ArgumentCaptor<LabelDto> created = forClass(LabelDto.class);
    // Exactly one label is created: it takes the first spelling, the acting user's username, the
    // chosen project and no color.
    verify(labelService, times(1)).createLabel(created.capture());
    assertEquals("New one", created.getValue().getName());
    assertEquals("admin", created.getValue().getUsername());
    assertEquals(ATTACHED_ID, created.getValue().getProject().getId());
    assertNull(created.getValue().getColor());

    ArgumentCaptor<WorkFlow> saved = forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    // Saved labels follow the request order once duplicates are merged: 101 Holiday, 102 Urgent,
    // 103 New one.
    assertEquals(List.of(new WorkFlowLabel(101L, "Holiday"),
                         new WorkFlowLabel(102L, "Urgent"),
                         new WorkFlowLabel(103L, "New one")),
                 saved.getValue().getLabels());

    verify(statusService, never()).createStatus(nullable(ProjectDto.class), nullable(String.class));

    // The label must exist before the rows are written. The created-process event is broadcast
    // only after the rows are saved, and attachments are linked last.
    InOrder order = inOrder(labelService, processesService, listenerService, processesStorage);
    order.verify(labelService).createLabel(any());
    order.verify(processesService).saveWorkFlowRows(any(), eq(ADMIN_ID));
    order.verify(listenerService).broadcast(eq("exo.process.created"), any(), any());
    order.verify(processesStorage).linkWorkFlowAttachments(any(), any(), eq(ADMIN_ID));
  }

  @Test
  public void aLabelIsCheckedBeforeAnyWrite() throws Exception {
    // Label 201 exists but belongs to project 11, not to project 10 chosen by the workflow.
    when(labelService.getLabel(201L)).thenReturn(label(201L, "Elsewhere", ATTACHED_2_ID));

    assertRefused(new WorkFlowLabel(201L, "Elsewhere"), "processes.label.notInProject");
    // getLabel(202) is unstubbed and returns null, and that counts as not in the project. A blank
    // name is invalid, and so are 51 characters.
    assertRefused(new WorkFlowLabel(202L, "Deleted"), "processes.label.notInProject");
    assertRefused(new WorkFlowLabel(0L, "   "), "processes.label.invalidName");
    assertRefused(new WorkFlowLabel(0L, "x".repeat(51)), "processes.label.invalidName");

    // Every refusal must come before any status, label, workflow or event is written.
    verify(statusService, never()).createStatus(any(), any());
    verify(labelService, never()).createLabel(any());
    verify(processesStorage, never()).saveWorkFlow(any(), anyLong());
    verify(listenerService, never()).broadcast(any(String.class), any(), any());
  }

  @Test
  public void aNewProjectGetsTheNamedLabelsOnceCreated() throws Exception {
    when(labelService.getLabel(101L)).thenReturn(label(101L, "Holiday", ATTACHED_ID));

    // A new project has no labels yet, so any label sent with an id is refused before
    // createProject runs.
    WorkFlow withId = newWorkFlow(ProjectMode.NEW, 0L);
    withId.setLabels(List.of(new WorkFlowLabel(101L, "Holiday")));
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> processesService.createWorkFlow(withId, ADMIN_ID));
    assertEquals("processes.label.notInProject", refusal.getMessage());
    verify(processesStorage, never()).createProject(any());

    // createProject now assigns id 30, and getProject(30) returns a project attached to the space,
    // so the label can be created inside it.
    ProjectDto newProject = project(30L, "Leave request", Set.of(SPACE_MANAGER), Set.of(SPACE_MEMBER));
    when(projectService.getProject(30L)).thenReturn(newProject);
    when(processesStorage.createProject(any())).thenAnswer(invocation -> {
      WorkFlow createdWorkFlow = invocation.getArgument(0);
      createdWorkFlow.setProjectId(30L);
      return createdWorkFlow;
    });
    when(labelService.createLabel(any(LabelDto.class))).thenAnswer(invocation -> {
      LabelDto createdLabel = invocation.getArgument(0);
      createdLabel.setId(301L);
      return createdLabel;
    });

    // Fifty characters is accepted, one less than the 51 refused in aLabelIsCheckedBeforeAnyWrite.
    String name = "y".repeat(50);
    WorkFlow named = newWorkFlow(ProjectMode.NEW, 0L);
    named.setLabels(List.of(new WorkFlowLabel(0L, name)));
    processesService.createWorkFlow(named, ADMIN_ID);

    ArgumentCaptor<LabelDto> created = forClass(LabelDto.class);
    InOrder order = inOrder(processesStorage, labelService);
    // The label can only be created once the new project exists and has its id 30.
    order.verify(processesStorage).createProject(any());
    order.verify(labelService).createLabel(created.capture());
    assertEquals(30L, created.getValue().getProject().getId());

    ArgumentCaptor<WorkFlow> saved = forClass(WorkFlow.class);
    verify(processesStorage).saveWorkFlow(saved.capture(), eq(ADMIN_ID));
    assertEquals(List.of(new WorkFlowLabel(301L, name)), saved.getValue().getLabels());
  }

  @Test
  public void aFailingSaveAfterANewProjectPropagatesAndBroadcastsNothing() throws Exception {
    // doThrow replaces setUp's doAnswer, so the row save fails after the project has been created.
    doThrow(new IllegalStateException("the rows fail")).when(processesService)
                                                       .saveWorkFlowRows(any(), anyLong());

    assertThrows(IllegalStateException.class,
                 () -> processesService.createWorkFlow(newWorkFlow(ProjectMode.NEW, 0L), ADMIN_ID));

    // The project creation has already happened. The exception must propagate, with no attachment
    // link and no created-process event.
    verify(processesStorage).createProject(any());
    verify(processesStorage, never()).linkWorkFlowAttachments(any(), any(), anyLong());
    verify(listenerService, never()).broadcast(any(String.class), any(), any());
  }

  @Test
  public void theEditorListsTheLabelsOfAnEligibleProjectOnly() throws Exception {
    // The stub returns Urgent before Holiday; the expected result is sorted by name.
    when(labelService.findLabelsByProject(eq(ATTACHED_ID), any(), eq(0), eq(0)))
                                                                                .thenReturn(List.of(label(102L, "Urgent", ATTACHED_ID),
                                                                                                    label(101L, "Holiday", ATTACHED_ID)));

    // A space manager may read labels even though it cannot create in an existing project.
    assertEquals(List.of(new WorkFlowLabel(101L, "Holiday"), new WorkFlowLabel(102L, "Urgent")),
                 processesService.listProjectLabels(SPACE_ID, ATTACHED_ID, SPACE_MANAGER_ID));

    assertThrows(IllegalAccessException.class,
                 () -> processesService.listProjectLabels(SPACE_ID, ATTACHED_ID, MEMBER_ID));
    assertThrows(ObjectNotFoundException.class,
                 () -> processesService.listProjectLabels("99", ATTACHED_ID, ADMIN_ID));

    // Project 12 is not attached to the space, and the same notEligible code as in creation is
    // expected.
    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> processesService.listProjectLabels(SPACE_ID,
                                                                                             TASKS_APP_ID,
                                                                                             ADMIN_ID));
    assertEquals("processes.project.notEligible", refusal.getMessage());
  }

  @Test
  public void theSaveOfAProcessRowsIsAtomic() throws Exception {
    // Reads the annotation reflectively off the public saveWorkFlowRows(WorkFlow, long) and
    // requires it to be present with atomic set.
    ContainerTransactional transactional = ProcessesServiceImpl.class.getMethod("saveWorkFlowRows",
                                                                                WorkFlow.class,
                                                                                long.class)
                                                                     .getAnnotation(ContainerTransactional.class);
    assertTrue(transactional != null && transactional.atomic());
  }

  /**
   * Builds a workflow for eligible project 10 carrying only the given label, and expects creation
   * to fail with that error code.
   */
  private void assertRefused(WorkFlowLabel label, String code) {
    WorkFlow workFlow = newWorkFlow(ProjectMode.EXISTING, ATTACHED_ID);
    workFlow.setLabels(List.of(label));

    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> processesService.createWorkFlow(workFlow, ADMIN_ID));
    assertEquals(code, refusal.getMessage());
  }

  /**
   * The project carries only an id, which is enough to say which project a label belongs to.
   */
  private static LabelDto label(long id, String name, long projectId) {
    ProjectDto project = new ProjectDto();
    project.setId(projectId);
    LabelDto label = new LabelDto();
    label.setId(id);
    label.setName(name);
    label.setProject(project);
    return label;
  }

  /**
   * Uses a fresh, empty, mutable list of request creators, and sets project mode and id as given.
   * A null mode is passed through unchanged.
   */
  private WorkFlow newWorkFlow(ProjectMode projectMode, long projectId) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setTitle("Leave request");
    workFlow.setSpaceId(SPACE_ID);
    workFlow.setProjectId(projectId);
    workFlow.setProjectMode(projectMode);
    workFlow.setRequestsCreators(new ArrayList<>());
    return workFlow;
  }

  /**
   * Copies the sets into HashSets, so the project holds mutable sets rather than the immutable
   * Set.of instances.
   */
  private static ProjectDto project(long id, String name, Set<String> managers, Set<String> participators) {
    ProjectDto project = new ProjectDto();
    project.setId(id);
    project.setName(name);
    project.setManager(new HashSet<>(managers));
    project.setParticipator(new HashSet<>(participators));
    return project;
  }

  /**
   * Ids start at projectId * 100 and count up by one per name; for project 13 with two names, this
   * gives 1300 and 1301.
   */
  private static List<StatusDto> statuses(long projectId, String... names) {
    List<StatusDto> statuses = new ArrayList<>();
    long id = projectId * 100L;
    for (String name : names) {
      StatusDto status = new StatusDto();
      status.setId(id++);
      status.setName(name);
      statuses.add(status);
    }
    return statuses;
  }

  /**
   * Registers one user twice: a social identity looked up by id, and a security identity holding
   * the memberships, looked up by username. The shared username links the two.
   */
  private void mockUser(long identityId, String username, MembershipEntry... memberships) {
    org.welvelix.social.core.identity.model.Identity identity =
                                                                 new org.welvelix.social.core.identity.model.Identity("organization",
                                                                                                                         username);
    identity.setId(String.valueOf(identityId));
    identity.setEnable(true);
    when(identityManager.getIdentity(identityId)).thenReturn(identity);
    when(userACL.getUserIdentity(username)).thenReturn(new Identity(username, asList(memberships)));
  }

}
