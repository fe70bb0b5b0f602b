/*
 * Builds the notification contexts of three request listeners (creation, cancellation and comment)
 * and checks which process each one names. Platform statics are mocked once for the class: the
 * link builders return fixed strings, the portal config service is a mock, and username
 * substitution passes text through unchanged. Each test gets a fresh ProcessesService mock that
 * knows processes 7 (Leave) and 8 (Expenses) by id. Creation reads the process id from the Work
 * itself. Cancellation and comments ask getRequestWorkFlowId for the task's id, and fall back to
 * the project name or to a null context when nothing is recorded.
 */
package org.welvelix.processes.listener;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.notification.utils.NotificationArguments;
import org.welvelix.processes.notification.utils.NotificationUtils;
import org.welvelix.processes.service.ProcessesService;
import org.welvelix.services.idgenerator.IDGeneratorService;
import org.welvelix.services.listener.Event;
import org.welvelix.social.core.utils.MentionUtils;
import org.welvelix.task.dto.CommentDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.StatusDto;
import org.welvelix.task.dto.TaskDto;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The request notifications name the process the request was created for, as
 * recorded when the request was created. A request whose history does not
 * record a process is named after its project.
 */
class RequestNotificationListenersTest {

  /**
   * Static mocks opened in mockPlatform and shared by every test of the class; they stay
   * registered on the test thread until closePlatform.
   */
  private static MockedStatic<CommonsUtils>        commonsUtils;

  private static MockedStatic<ExoContainerContext> exoContainerContext;

  private static MockedStatic<NotificationUtils>   notificationUtils;

  private static MockedStatic<MentionUtils>        mentionUtils;

  /**
   * Recreated before each test so stubs added by one test do not leak into another.
   */
  private ProcessesService                         processesService;

  private ProjectDto                               sharedProject;

  @BeforeAll
  static void mockPlatform() {
    commonsUtils = Mockito.mockStatic(CommonsUtils.class);
    exoContainerContext = Mockito.mockStatic(ExoContainerContext.class);
    // CALLS_REAL_METHODS keeps the real NotificationUtils behaviour except for the three link
    // builders stubbed below.
    notificationUtils = Mockito.mockStatic(NotificationUtils.class, Mockito.CALLS_REAL_METHODS);
    mentionUtils = Mockito.mockStatic(MentionUtils.class);
    // the notifications need neither an id generator nor real links
    exoContainerContext.when(() -> ExoContainerContext.getService(IDGeneratorService.class)).thenReturn(null);
    notificationUtils.when(() -> NotificationUtils.getProcessLink(ArgumentMatchers.anyLong())).thenReturn("process-link");
    notificationUtils.when(() -> NotificationUtils.getRequestLink(ArgumentMatchers.anyLong())).thenReturn("request-link");
    notificationUtils.when(() -> NotificationUtils.getRequestCommentsLink(ArgumentMatchers.anyLong()))
                     .thenReturn("comments-link");
    UserPortalConfigService portalConfigService = Mockito.mock(UserPortalConfigService.class);
    commonsUtils.when(() -> CommonsUtils.getService(UserPortalConfigService.class)).thenReturn(portalConfigService);
    // Returns the message argument unchanged, so text reaches the context as written; nullable
    // lets the first argument be null.
    mentionUtils.when(() -> MentionUtils.substituteUsernames(ArgumentMatchers.nullable(String.class),
                                                             ArgumentMatchers.anyString()))
                .thenAnswer(invocation -> invocation.getArgument(1));
  }

  @AfterAll
  static void closePlatform() {
    // Each static mock must be closed on the thread that opened it, or later tests on that thread
    // could not mock these classes again.
    commonsUtils.close();
    exoContainerContext.close();
    notificationUtils.close();
    mentionUtils.close();
  }

  @BeforeEach
  void setUp() throws Exception { // NOSONAR Test drives the lifecycle
    processesService = Mockito.mock(ProcessesService.class);
    sharedProject = new ProjectDto();
    sharedProject.setId(50L);
    sharedProject.setName("Shared project");
    // The second argument is stubbed as null; a call passing anything else gets Mockito's default
    // null workflow.
    Mockito.when(processesService.getWorkFlow(7L, null)).thenReturn(workFlow(7L, "Leave"));
    Mockito.when(processesService.getWorkFlow(8L, null)).thenReturn(workFlow(8L, "Expenses"));
  }

  @Test
  void aCreatedRequestNamesItsProcess() {
    Work work = new Work();
    work.setId(3L);
    work.setWorkFlowId(7L);
    work.setProjectId(50L);
    work.setCreatedBy("john");
    work.setTitle("A request");
    work.setDescription("Two weeks");

    // The Work carries process 7, so the creation context is named Leave through getWorkFlow(7L,
    // null).
    NotificationContext ctx = new CreateRequestNotificationListener(processesService).buildContext(new Event<>("created",
                                                                                                               work,
                                                                                                               sharedProject));
    Assertions.assertEquals("Leave", ctx.value(NotificationArguments.REQUEST_PROCESS));
    // The workflow id is stored in the context as a string, hence "7" rather than a number.
    Assertions.assertEquals("7", ctx.value(NotificationArguments.WORKFLOW_ID));
  }

  @Test
  void aCanceledRequestNamesItsOwnProcess() {
    // Cancellation takes the process from the recorded id of task 3, which is 8, not from the
    // project the task belongs to.
    Mockito.when(processesService.getRequestWorkFlowId(3L)).thenReturn(8L);
    Mockito.when(processesService.getRequestWorkFlowId(4L)).thenReturn(null);

    NotificationContext ctx = new CancelRequestNotificationListener(processesService).buildContext(new Event<>("canceled",
                                                                                                               task(3L),
                                                                                                               sharedProject));
    Assertions.assertEquals("Expenses", ctx.value(NotificationArguments.REQUEST_PROCESS));
    Assertions.assertEquals("8", ctx.value(NotificationArguments.WORKFLOW_ID));

    // a request with no recorded process names the project
    NotificationContext unrecorded = new CancelRequestNotificationListener(processesService).buildContext(new Event<>("canceled",
                                                                                                                      task(4L),
                                                                                                                      sharedProject));
    Assertions.assertEquals("Shared project", unrecorded.value(NotificationArguments.REQUEST_PROCESS));
    // With no recorded process, the context names the project and leaves WORKFLOW_ID unset, so it
    // reads null.
    Assertions.assertNull(unrecorded.value(NotificationArguments.WORKFLOW_ID));
  }

  @Test
  void aCommentNamesTheRequestsOwnProcess() throws Exception {
    // the space first process is Leave, the request was created within Expenses
    Mockito.when(processesService.getWorkFlowByProjectId(50L)).thenReturn(workFlow(7L, "Leave"));
    // The recorded id 8 is stubbed on purpose against project 50's process 7; a context naming
    // Expenses shows the project lookup did not supply the name.
    Mockito.when(processesService.getRequestWorkFlowId(3L)).thenReturn(8L);
    Mockito.when(processesService.getRequestWorkFlowId(4L)).thenReturn(null);
    CommentDto comment = new CommentDto();
    comment.setAuthor("mary");
    comment.setComment("Approved");

    NotificationContext ctx = new RequestCommentNotificationListener(Mockito.mock(UserACL.class),
                                                                      processesService).buildContext(new Event<>("comment",
                                                                                                                  task(3L),
                                                                                                                  comment));
    Assertions.assertEquals("Expenses", ctx.value(NotificationArguments.REQUEST_PROCESS));
    Assertions.assertEquals("8", ctx.value(NotificationArguments.WORKFLOW_ID));

    // a comment on a task created in Tasks notifies nobody
    Assertions.assertNull(new RequestCommentNotificationListener(Mockito.mock(UserACL.class), processesService)
                                                                                            .buildContext(new Event<>("comment",
                                                                                                                       task(4L),
                                                                                                                       comment)),
               "a comment on a task created in Tasks notifies nobody");

    // a recorded process id of 0 notifies nobody either
    Mockito.when(processesService.getRequestWorkFlowId(5L)).thenReturn(0L);
    // A recorded id of 0 counts as no process, so buildContext returns null just as it does for an
    // unrecorded task.
    Assertions.assertNull(new RequestCommentNotificationListener(Mockito.mock(UserACL.class), processesService)
                                                                                            .buildContext(new Event<>("comment",
                                                                                                                       task(5L),
                                                                                                                       comment)));
  }

  /**
   * The project is reached through the task's status, the only link from a TaskDto to
   * sharedProject here; every task shares the creator and the title.
   */
  private TaskDto task(long taskId) {
    StatusDto status = new StatusDto();
    status.setProject(sharedProject);
    TaskDto task = new TaskDto();
    task.setId(taskId);
    task.setCreatedBy("john");
    task.setTitle("A request");
    task.setStatus(status);
    return task;
  }

  /**
   * Only id and title are set; the assertions check nothing else of a process.
   */
  private static WorkFlow workFlow(long id, String title) {
    WorkFlow workFlow = new WorkFlow();
    workFlow.setId(id);
    workFlow.setTitle(title);
    return workFlow;
  }
}
