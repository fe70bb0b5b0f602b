/*
 * Checks rights and input for processes, their drafts and their submitted requests, then hands the
 * writes to the processes storage and announces each change as an event. A process is managed by a
 * task project of its space. Creating or moving a process either creates that project or checks
 * that an existing one is attached to the space, and creates the labels named for it. Form
 * bindings and form values go through a single optional plugin, which each method reads once into
 * a local variable. Without a plugin, binding a process form, adding requester forms or storing
 * values fails with a message key. Each write comes in two forms: one that runs in the caller's
 * transaction, and a save method that wraps it in a transaction.
 */
package org.welvelix.processes.service;

import static org.welvelix.processes.storage.ProcessesMapper.workFlowIdOf;
import static org.welvelix.processes.storage.ProcessesStorage.inTransaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.processes.Utils.ProcessesUtils;
import org.welvelix.processes.constant.ProcessCategories;
import org.welvelix.processes.constant.ProcessesEvents;
import org.welvelix.processes.constant.ProjectMode;
import org.welvelix.processes.model.EligibleProject;
import org.welvelix.processes.model.EligibleProjects;
import org.welvelix.processes.model.ProcessDeletion;
import org.welvelix.processes.model.ProcessPermission;
import org.welvelix.processes.model.ProcessReference;
import org.welvelix.processes.model.ProcessesFilter;
import org.welvelix.processes.model.Work;
import org.welvelix.processes.model.WorkFilter;
import org.welvelix.processes.model.WorkFlow;
import org.welvelix.processes.model.WorkFlowLabel;
import org.welvelix.processes.plugin.RequestValuesPlugin;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.processes.util.RequestState;
import org.welvelix.services.attachments.model.Attachment;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.LabelService;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.StatusService;

import io.meeds.common.ContainerTransactional;
import io.meeds.social.category.model.CategoryObject;
import io.meeds.social.category.service.CategoryLinkService;
import io.meeds.social.category.service.CategoryService;

/**
 * The processes, their requests and drafts: the permissions, the process and requester forms and the request values
 * through the {@link RequestValuesPlugin} another add-on hands in, the categories, the events and the translations,
 * around the storage.
 */
public class ProcessesServiceImpl implements ProcessesService {

  /**
   * Group whose members may create processes and, in any space, list the eligible projects and
   * their labels.
   */
  public static final String                ADMIN_GROUP            = "/platform/processes";

  /**
   * Message key thrown when a process form or requester forms are to be checked or bound while no
   * plugin is registered.
   */
  public static final String                FORM_UNSUPPORTED       = "processes.workflow.formUnsupported";

  /**
   * Message key for a requester form id that is null or not positive.
   */
  public static final String                REQUESTER_FORM_INVALID = "processes.workflow.requesterFormInvalid";

  /**
   * Message key for form values sent while no plugin is registered.
   */
  public static final String                VALUES_UNSUPPORTED     = "processes.request.formValuesUnsupported";

  /**
   * Plain message, not a key, for an update that would write nothing; both the process update and
   * the draft update throw it.
   */
  public static final String                NO_CHANGES             = "there are no changes to save";

  /**
   * Message key for a project that is unknown, has a non-positive id, has no space to compare
   * with, or isn't attached to the space.
   */
  public static final String                PROJECT_NOT_ELIGIBLE   = "processes.project.notEligible";

  /**
   * Message key for a label id that isn't a label of the process's project, or for any label id
   * while the project is still to be created.
   */
  public static final String                LABEL_NOT_IN_PROJECT   = "processes.label.notInProject";

  /**
   * Message key for a label name that is empty after trimming or longer than the limit below.
   */
  public static final String                LABEL_INVALID_NAME     = "processes.label.invalidName";

  /**
   * Upper bound, in characters after trimming, of a new label's name: 50 passes, 51 is refused.
   */
  public static final int                   LABEL_MAX_LENGTH       = 50;

  private static final Log                  LOG                    = ExoLogger.getLogger(ProcessesServiceImpl.class);

  private final ProcessesStorage            processesStorage;

  private final ProjectService              projectService;

  private final IdentityManager             identityManager;

  private final UserACL                     userACL;

  private final SpaceService                spaceService;

  private final ProcessesAttachmentService  processesAttachmentService;

  private final LabelService                labelService;

  private final ListenerService             listenerService;

  private final ProcessTranslationService   processTranslationService;

  /**
   * Optional: while unset, category filters and lookups return nothing and deletion skips
   * unlinking.
   */
  private CategoryLinkService               categoryLinkService;

  /**
   * Optional: while unset, a category filter covers that category alone, without its
   * subcategories.
   */
  private CategoryService                   categoryService;

  /**
   * The one registered plugin. Add and remove write it under the instance lock, while readers take
   * it without the lock; volatile so each read sees the latest registration.
   */
  private volatile RequestValuesPlugin      requestValuesPlugin;

  public ProcessesServiceImpl(ProcessesStorage processesStorage,
                              ProjectService projectService,
                              IdentityManager identityManager,
                              UserACL userACL,
                              SpaceService spaceService,
                              ProcessesAttachmentService processesAttachmentService,
                              StatusService statusService,
                              LabelService labelService,
                              ListenerService listenerService,
                              ProcessTranslationService processTranslationService) {
    this.processesStorage = processesStorage;
    this.projectService = projectService;
    this.identityManager = identityManager;
    this.userACL = userACL;
    this.spaceService = spaceService;
    this.processesAttachmentService = processesAttachmentService;
    this.labelService = labelService;
    this.listenerService = listenerService;
    this.processTranslationService = processTranslationService;
  }

  public void setCategoryLinkService(CategoryLinkService categoryLinkService) {
    this.categoryLinkService = categoryLinkService;
  }

  public void setCategoryService(CategoryService categoryService) {
    this.categoryService = categoryService;
  }

  /**
   * Replaces any plugin already registered, since only one is held at a time.
   */
  @Override
  public synchronized void addRequestValuesPlugin(RequestValuesPlugin plugin) {
    if (plugin == null) {
      throw new IllegalArgumentException("A null request values plugin can't be registered");
    }
    requestValuesPlugin = plugin;
  }

  @Override
  public synchronized void removeRequestValuesPlugin(RequestValuesPlugin plugin) {
    // Compared by identity, so removing a plugin that was already replaced leaves the newer one in
    // place.
    if (requestValuesPlugin == plugin) {
      requestValuesPlugin = null;
    }
  }

  @Override
  public RequestValuesPlugin getRequestValuesPlugin() {
    return requestValuesPlugin;
  }

  /**
   * Returns null when the process doesn't exist. With a null user the rights aren't checked; with
   * a user, at least one of the read, request or edit rights is needed.
   */
  @Override
  public WorkFlow getWorkFlow(long workFlowId, Long userIdentityId) throws IllegalAccessException {
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userIdentityId);
    ProcessPermission acl = workFlow == null ? null : workFlow.getAcl();
    if (workFlow != null && userIdentityId != null
        && (acl == null || !acl.isCanAccess() && !acl.isCanAddRequest() && !acl.isCanEdit())) {
      throw new IllegalAccessException("User " + userIdentityId + " may not read process " + workFlowId);
    }
    return workFlow;
  }

  @Override
  public Work getWorkById(long id) {
    return processesStorage.getWorkById(id);
  }

  @Override
  public WorkFlow getWorkFlowByProjectId(long projectId) {
    return processesStorage.getWorkFlowByProjectId(projectId);
  }

  @Override
  public Long getRequestWorkFlowId(long taskId) {
    // The storage answers for a batch of tasks; a task that isn't a request has no entry in the
    // map, so null comes back.
    return processesStorage.getRequestWorkFlowIds(List.of(taskId)).get(taskId);
  }

  /** A request task completed on its board leaves no cancel mark of an earlier failed cancellation. */
  @Override
  public void requestTaskCompleted(long taskId) {
    processesStorage.clearLeftoverCancel(taskId);
  }

  /** A request task reopened on its board is neither canceled nor archived any more. */
  @Override
  public void requestTaskReopened(long taskId) {
    // Only request tasks carry a request state, so other tasks on the board are left alone. The
    // two false arguments are the canceled and archived flags, which cancelWork and archiveWork
    // set.
    if (getRequestWorkFlowId(taskId) != null) {
      processesStorage.saveRequestState(taskId, false, false, null);
    }
  }

  @Override
  public List<WorkFlow> getWorkFlows(ProcessesFilter filter, int offset, int limit, long userId) throws IllegalAccessException {
    // Only validates that the user exists and is enabled; the identity itself isn't used here.
    userIdentity(userId);
    // The caller's filter is changed in place. Its ids are reset when no category is asked, so ids
    // left from an earlier call on the same filter don't narrow the search.
    if (filter.getCategoryId() == null) {
      filter.setIds(null);
    } else {
      List<Long> ids = processIdsOfCategory(filter.getCategoryId());
      // A category with no process returns at once rather than querying the storage with an empty
      // id list.
      if (ids.isEmpty()) {
        return List.of();
      }
      filter.setIds(ids);
    }
    return processesStorage.findWorkFlows(filter, userId, offset, limit);
  }

  @Override
  public List<Long> getCategoryIds(long userId) throws IllegalAccessException {
    userIdentity(userId);
    // Takes every process the user holds some right on, keeps those isListed accepts, and gathers
    // the categories linked to them without repeats. For example, processes 3 and 8 linked to [1,
    // 2] and [2] give [1, 2].
    List<String> visible = processesStorage.findWorkFlowRights(new ProcessesFilter(null, null, false, null), userId)
                                           .stream()
                                           .filter(ProcessesServiceImpl::isListed)
                                           .map(workFlow -> String.valueOf(workFlow.getId()))
                                           .toList();
    // Without the category service, or with no visible process, there is nothing to look up.
    if (visible.isEmpty() || categoryLinkService == null) {
      return List.of();
    }
    return categoryLinkService.getLinkedIds(ProcessCategories.OBJECT_TYPE, visible)
                              .values()
                              .stream()
                              .flatMap(List::stream)
                              .distinct()
                              .toList();
  }

  @Override
  public Map<Long, List<Long>> getCategoryIds(List<Long> workFlowIds) {
    Map<Long, List<Long>> categoryIds = new HashMap<>();
    // An empty input or a missing category service gives an empty map. The link service keys by
    // string id, which is turned back into a long here.
    if (!workFlowIds.isEmpty() && categoryLinkService != null) {
      categoryLinkService.getLinkedIds(ProcessCategories.OBJECT_TYPE, workFlowIds.stream().map(String::valueOf).toList())
                         .forEach((id, categories) -> categoryIds.put(Long.valueOf(id), categories));
    }
    return categoryIds;
  }

  /**
   * Creates a process, for an administrator, in a new project of its space or in an existing one eligible for it (see
   * {@link #isAttachedToSpace(ProjectDto, String)}), with its labels taken from the project or created there.
   */
  @Override
  public WorkFlow createWorkFlow(WorkFlow workFlow, long userId) throws IllegalAccessException {
    // The user must exist, be enabled and belong to the admin group; a space manager alone can't
    // create a process.
    Identity identity = userIdentity(userId);
    if (!identity.isMemberOf(ADMIN_GROUP)) {
      throw new IllegalAccessException("User " + userId + " may not create a process");
    }
    // Any mode other than EXISTING, including none, creates a new project.
    boolean newProject = workFlow.getProjectMode() != ProjectMode.EXISTING;
    if (!newProject) {
      // An unknown or null space id gives a null space, which checkEligible refuses.
      checkEligible(workFlow.getProjectId(), spaceOf(workFlow.getSpaceId()));
    }
    // For a new project the labels are checked against project 0, so only names pass and each one
    // becomes a label to create.
    List<WorkFlowLabel> labels = checkedLabels(workFlow.getLabels(), newProject ? 0 : workFlow.getProjectId(), identity);
    RequestValuesPlugin plugin = requestValuesPlugin;
    // A form id of 0 means none and is stored as null, so writeWorkFlowRows binds nothing.
    Long formId = formIdOf(workFlow.getRequestFormId());
    workFlow.setRequestFormId(formId);
    if (formId != null) {
      required(plugin).checkProcessForm(null, workFlow.getSpaceId(), formId, identity);
    }
    // A new project has no requester forms yet, so any that are sent are dropped. For an existing
    // project they are validated, deduplicated and sorted.
    List<Long> requesterForms = newProject ? new ArrayList<>() : requesterForms(workFlow.getRequesterFormIds());
    if (!requesterForms.isEmpty()) {
      required(plugin).checkRequesterForms(null, workFlow.getProjectId(), requesterForms, identity);
    }
    workFlow.setRequesterFormIds(requesterForms);
    // Every check above runs before this first write, so refused input leaves no project, label or
    // process behind.
    WorkFlow toSave = workFlow;
    if (newProject) {
      workFlow.setProjectId(0);
      // The storage creates the project and returns the process to save, which may be a different
      // object from workFlow. The translations and attachments below still read the sent workFlow.
      toSave = processesStorage.createProject(workFlow);
    }
    // Labels are created only now, once the project exists; labels that were found keep their ids.
    toSave.setLabels(createdLabels(labels, toSave.getProjectId(), identity));
    WorkFlow saved = saveWorkFlowRows(toSave, userId);
    // Translations need the saved id, so they follow the row write.
    processTranslationService.saveTranslations(saved, translationsOf(workFlow));
    // Broadcast failures are only logged, so the attachments are linked even when a listener
    // fails.
    broadcast(ProcessesEvents.PROCESS_CREATED, saved, userId);
    processesStorage.linkWorkFlowAttachments(saved, workFlow, userId);
    return saved;
  }

  /**
   * Saves the edited fields of a process. Null labels, requester forms, form and attachments keep the stored ones; only
   * the added requester forms and a changed form are checked by the plugin. A stated space or an EXISTING project that
   * differs from the stored one, or a NEW project, changes the managing project: it must be eligible for the space, the
   * labels not stated are dropped, each requester form is kept only when the plugin accepts it for the new project, and
   * the requests are flagged to move there.
   */
  @Override
  public WorkFlow updateWorkFlow(WorkFlow workFlow, long userId) throws IllegalAccessException, ObjectNotFoundException {
    Identity identity = userIdentity(userId);
    // Read with the user, so its ACL reflects that user's rights.
    WorkFlow stored = processesStorage.getWorkFlowById(workFlow.getId(), userId);
    if (stored == null) {
      throw new ObjectNotFoundException("Process " + workFlow.getId() + " not found");
    }
    if (stored.getAcl() == null || !stored.getAcl().isCanEdit()) {
      throw new IllegalAccessException("User " + userId + " may not edit process " + stored.getId());
    }
    // A null space keeps the stored one; spaceChanged is true only when a different id is stated.
    String spaceId = workFlow.getSpaceId() == null ? stored.getSpaceId() : workFlow.getSpaceId();
    boolean spaceChanged = !Objects.equals(spaceId, stored.getSpaceId());
    boolean newProject = workFlow.getProjectMode() == ProjectMode.NEW;
    // Only EXISTING takes the sent project id; NEW and no mode start from the stored one, and NEW
    // always counts as a change.
    long projectId = workFlow.getProjectMode() == ProjectMode.EXISTING ? workFlow.getProjectId() : stored.getProjectId();
    boolean projectChanged = newProject || projectId != stored.getProjectId();
    // A NEW project is created in the space, so only an existing project is checked, and only when
    // the project or the space changes. Moving to another space while keeping the project
    // therefore requires the project to be attached to that space.
    if (!newProject && (projectChanged || spaceChanged)) {
      checkEligible(projectId, spaceOf(spaceId));
    }
    List<WorkFlowLabel> labels = null;
    // With the project changed and no labels sent, checkedLabels gets null and returns an empty
    // list, which drops the stored labels. labels stays null only when no labels are sent and the
    // project is kept, so the stored labels stay.
    if (workFlow.getLabels() != null || projectChanged) {
      labels = checkedLabels(workFlow.getLabels(), newProject ? 0 : projectId, identity);
    }
    RequestValuesPlugin plugin = requestValuesPlugin;
    boolean formChanged = false;
    // A null form id keeps the binding; otherwise the sent id is compared with the plugin's bound
    // list. Sent 7 with [7] is no change, and the id becomes null so nothing is rebound. Sent 0
    // with [7] is a change: it is checked with a null form and stored as 0, so writeWorkFlowRows
    // unbinds it. Sent 0 with [] is no change.
    if (workFlow.getRequestFormId() != null) {
      Long formId = formIdOf(workFlow.getRequestFormId());
      List<Long> bound = plugin == null ? List.of() : plugin.getProcessFormIds(stored.getId());
      formChanged = formId == null ? !bound.isEmpty() : !List.of(formId).equals(bound);
      if (formChanged) {
        required(plugin).checkProcessForm(stored.getId(), spaceId, formId, identity);
      }
      workFlow.setRequestFormId(formChanged ? Objects.requireNonNullElse(formId, 0L) : null);
    }
    // A stored null list counts as no forms.
    List<Long> storedForms = stored.getRequesterFormIds() == null ? List.of() : stored.getRequesterFormIds();
    boolean formsChanged = false;
    // On a move, the sent forms, or the stored ones when none are sent, are kept only where the
    // plugin accepts each for the new project; a NEW project starts with none. formsChanged stays
    // false here because projectChanged already forces a save.
    if (projectChanged) {
      List<Long> forms = requesterForms(workFlow.getRequesterFormIds() == null ? storedForms : workFlow.getRequesterFormIds());
      workFlow.setRequesterFormIds(newProject ? new ArrayList<>() : formsOfProject(plugin, stored.getId(), projectId, forms, identity));
    } else if (workFlow.getRequesterFormIds() == null) {
      workFlow.setRequesterFormIds(new ArrayList<>(storedForms));
    } else {
      // Only forms not already bound are checked, against the stored project. The comparison is by
      // set: stored [3, 5] and sent [5, 3, 3] count as unchanged, since requesterForms gives [3,
      // 5].
      List<Long> forms = requesterForms(workFlow.getRequesterFormIds());
      List<Long> added = forms.stream().filter(id -> !storedForms.contains(id)).toList();
      if (!added.isEmpty()) {
        required(plugin).checkRequesterForms(stored.getId(), stored.getProjectId(), added, identity);
      }
      formsChanged = !new HashSet<>(forms).equals(new HashSet<>(storedForms));
      workFlow.setRequesterFormIds(forms);
    }
    // The space, project, creator and creation date come from the stored process or the checks
    // above, whatever the caller sent.
    workFlow.setSpaceId(spaceId);
    if (newProject) {
      workFlow.setProjectId(0);
      // The created project's id replaces the stored one held in projectId.
      projectId = processesStorage.createProject(workFlow).getProjectId();
    }
    workFlow.setProjectId(projectId);
    // New labels are created here, before the no-change test, which then compares the resulting
    // labels with the stored ones.
    workFlow.setLabels(labels == null ? stored.getLabels() : createdLabels(labels, projectId, identity));
    workFlow.setCreatorId(stored.getCreatorId());
    workFlow.setCreatedDate(stored.getCreatedDate());
    // Null when no translation field was sent; any stated translation counts as a change.
    Map<String, Map<String, String>> translations = translationsOf(workFlow);
    // Every kind of change is weighed before writing, and an update that differs in nothing fails
    // with NO_CHANGES.
    if (!projectChanged && !spaceChanged && !formChanged && !formsChanged && translations == null
        && !fieldsChanged(stored, workFlow)) {
      throw new IllegalArgumentException(NO_CHANGES);
    }
    String username = identity.getUserId();
    // A move writes the rows and the request move flag in one transaction, so the requests aren't
    // flagged without the process pointing at its new project, or the reverse.
    WorkFlow saved = projectChanged ? saveWorkFlowRowsAndRequestMove(workFlow, userId, username)
                                    : saveWorkFlowRows(workFlow, userId);
    // keepDefaultLanguage runs on the saved process before the sent translations are saved.
    processTranslationService.keepDefaultLanguage(saved);
    processTranslationService.saveTranslations(saved, translations);
    processesStorage.linkWorkFlowAttachments(saved, workFlow, userId);
    if (projectChanged) {
      // Sent only after every write above, carrying the process id and the username.
      broadcast(ProcessesEvents.PROCESS_PROJECT_CHANGED, stored.getId(), username);
    }
    return saved;
  }

  @Override
  public EligibleProjects listEligibleProjects(String spaceId, int offset, int limit, long userId) throws IllegalAccessException,
                                                                                                   ObjectNotFoundException {
    // Only a process admin or a manager of the space may list. The space is looked up first, so an
    // unknown one gives ObjectNotFoundException before the rights check.
    Space space = managedSpace(spaceId, userIdentity(userId));
    String group = space.getGroupId();
    // Projects where the space group is a manager or member are fetched in name order and filtered
    // with isAttachedToSpace before paging, so the total counts only eligible projects.
    List<ProjectDto> eligible = projectService.findProjects(List.of("manager:" + group, "member:" + group),
                                                            null,
                                                            new OrderBy("name", true),
                                                            0,
                                                            0)
                                              .stream()
                                              .filter(project -> isAttachedToSpace(project, group))
                                              .toList();
    // Paging happens in memory: the offset is clamped to the list, and a limit of 0 or less means
    // up to the end. With 5 eligible projects, offset 4 and limit 3 give one project. Offset 9
    // gives an empty page and no storage query, with the total still 5.
    int from = Math.min(Math.max(offset, 0), eligible.size());
    List<ProjectDto> page = eligible.subList(from, limit > 0 ? Math.min(from + limit, eligible.size()) : eligible.size());
    // The processes each project in the page already manages, for this space's numeric id; a
    // project with none gets an empty list below.
    Map<Long, List<ProcessReference>> processes = page.isEmpty() ? Map.of()
                                                                 : processesStorage.findProcessesOfProjects(page.stream()
                                                                                                                .map(ProjectDto::getId)
                                                                                                                .toList(),
                                                                                                            Long.parseLong(space.getId()));
    List<EligibleProject> projects = new ArrayList<>();
    for (ProjectDto project : page) {
      EligibleProject eligibleProject = new EligibleProject();
      eligibleProject.setId(project.getId());
      eligibleProject.setName(project.getName());
      eligibleProject.setWorkflows(new ArrayList<>(processes.getOrDefault(project.getId(), List.of())));
      projects.add(eligibleProject);
    }
    return new EligibleProjects(projects, eligible.size());
  }

  @Override
  public List<WorkFlowLabel> listProjectLabels(String spaceId, long projectId, long userId) throws IllegalAccessException,
                                                                                            ObjectNotFoundException {
    Identity identity = userIdentity(userId);
    // The same rights as listing projects are needed, and the project must be attached to the
    // space.
    checkEligible(projectId, managedSpace(spaceId, identity));
    // Sorted by name ignoring case, so "alpha" comes before "Beta".
    return labelService.findLabelsByProject(projectId, identity, 0, 0)
                       .stream()
                       .map(label -> new WorkFlowLabel(label.getId(), label.getName()))
                       .sorted(Comparator.comparing(WorkFlowLabel::getName, String.CASE_INSENSITIVE_ORDER))
                       .toList();
  }

  /**
   * Whether a task project belongs to a space: its managers hold the space's manager membership and every group its
   * managers and participants name is the space's one; single users may join them.
   */
  public static boolean isAttachedToSpace(ProjectDto project, String spaceGroupId) {
    // Null manager or participant sets count as empty, and a null group is never attached. Example
    // with group /spaces/a: managers {manager:/spaces/a, someuser} and participants
    // {member:/spaces/a} map to /spaces/a, null and /spaces/a, so the project is attached. A
    // participant member:/spaces/b would make it not attached.
    Set<String> managers = project.getManager() == null ? Set.of() : project.getManager();
    Set<String> participants = project.getParticipator() == null ? Set.of() : project.getParticipator();
    return spaceGroupId != null && managers.contains("manager:" + spaceGroupId)
        && Stream.concat(managers.stream(), participants.stream())
                 .map(ProcessesServiceImpl::groupOf)
                 .allMatch(group -> group == null || group.equals(spaceGroupId));
  }

  @Override
  public Long getManagingSpaceId(long workFlowId) {
    // Read without a user, so no rights are checked.
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, null);
    if (workFlow == null) {
      return null;
    }
    // A process without a space, or whose space is gone, falls back to the parent space of its
    // project.
    Space space = spaceOf(workFlow.getSpaceId());
    if (space == null) {
      space = ProcessesUtils.getProjectParentSpace(projectService, spaceService, workFlow.getProjectId());
    }
    return space == null ? null : Long.valueOf(space.getId());
  }

  @Override
  public List<Long> getProcessFormIds(long workFlowId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    // Editors only; without a plugin a process has no form ids.
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userId);
    if (workFlow == null) {
      throw new ObjectNotFoundException("Process " + workFlowId + " not found");
    }
    if (workFlow.getAcl() == null || !workFlow.getAcl().isCanEdit()) {
      throw new IllegalAccessException("User " + userId + " may not edit process " + workFlowId);
    }
    RequestValuesPlugin plugin = requestValuesPlugin;
    return plugin == null ? List.of() : plugin.getProcessFormIds(workFlowId);
  }

  @Override
  public List<Long> getRequesterFormIds(long workFlowId) {
    return processesStorage.getRequesterFormIds(workFlowId);
  }

  /** Writes the process row, then binds its form (null keeps it, 0 removes it), in the caller's transaction. */
  public WorkFlow writeWorkFlowRows(WorkFlow workFlow, long userId) throws IllegalAccessException {
    // The form rule: null leaves the binding alone and 0 removes it, which is allowed without a
    // plugin. Any other id needs a plugin and is refused before anything is written.
    RequestValuesPlugin plugin = requestValuesPlugin;
    Long formId = workFlow.getRequestFormId();
    if (plugin == null && formId != null && formId != 0) {
      throw new IllegalArgumentException(FORM_UNSUPPORTED);
    }
    // The row comes first, so a new process has the id the binding needs.
    WorkFlow saved = processesStorage.saveWorkFlow(workFlow, userId);
    if (plugin != null && formId != null) {
      // formIdOf turns 0 into null, which is what is passed to remove the binding.
      plugin.setProcessForm(saved.getId(), formIdOf(formId), userIdentity(userId));
    }
    return saved;
  }

  /** {@link #writeWorkFlowRows(WorkFlow, long)} in one transaction of its own, or in the caller's one. */
  @ContainerTransactional(atomic = true)
  public WorkFlow saveWorkFlowRows(WorkFlow workFlow, long userId) throws IllegalAccessException {
    return inTransaction(() -> writeWorkFlowRows(workFlow, userId));
  }

  /** Writes the process rows, then flags the move of its requests to its project. */
  public WorkFlow writeWorkFlowRowsAndRequestMove(WorkFlow workFlow, long userId, String username) throws IllegalAccessException {
    WorkFlow saved = writeWorkFlowRows(workFlow, userId);
    // The flag records the username and the current time in milliseconds, after the row write.
    processesStorage.requestProjectMove(saved.getId(), username, System.currentTimeMillis());
    return saved;
  }

  /** {@link #writeWorkFlowRowsAndRequestMove(WorkFlow, long, String)} in one transaction. */
  @ContainerTransactional(atomic = true)
  public WorkFlow saveWorkFlowRowsAndRequestMove(WorkFlow workFlow, long userId, String username) throws IllegalAccessException {
    return inTransaction(() -> writeWorkFlowRowsAndRequestMove(workFlow, userId, username));
  }

  @Override
  public void deleteWorkflowById(long workFlowId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    // Read with the user for the delete right: a missing process gives ObjectNotFoundException, a
    // missing right gives IllegalAccessException.
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userId);
    if (workFlow == null) {
      throw new ObjectNotFoundException("Process " + workFlowId + " not found");
    }
    if (workFlow.getAcl() == null || !workFlow.getAcl().isCanDelete()) {
      throw new IllegalAccessException("User " + userId + " may not delete process " + workFlowId);
    }
    deleteWorkflowById(workFlowId);
  }

  @Override
  public void deleteWorkflowById(long workFlowId) {
    // No rights are checked here. The storage deletion returns the ids of the request tasks and
    // drafts it removed, and the events carry them.
    ProcessDeletion deletion = processesStorage.deleteWorkflowById(workFlowId);
    broadcast(ProcessesEvents.PROCESS_DELETED, workFlowId, deletion.requestTaskIds());
    deletion.draftIds().forEach(draftId -> broadcast(ProcessesEvents.REQUEST_DRAFT_DELETED, draftId, workFlowId));
    if (categoryLinkService != null) {
      CategoryObject process = new CategoryObject(ProcessCategories.OBJECT_TYPE, String.valueOf(workFlowId), 0L);
      // Each category is unlinked on its own. A failure is logged and the loop goes on, and the
      // translations are still deleted.
      for (Long categoryId : categoryLinkService.getLinkedIds(process)) {
        try {
          categoryLinkService.unlink(categoryId, process);
        } catch (RuntimeException e) {
          LOG.warn("Deleted process {} couldn't be unlinked from category {}", workFlowId, categoryId, e);
        }
      }
    }
    processTranslationService.deleteTranslations(workFlowId);
  }

  @Override
  public List<Attachment> getDocumentsToFill(long workFlowId, long userId) throws ObjectNotFoundException {
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userId);
    ProcessPermission acl = workFlow == null ? null : workFlow.getAcl();
    // A missing process and a process the user may neither request nor read give the same
    // ObjectNotFoundException.
    if (acl == null || !acl.isCanAddRequest() && !acl.isCanAccess()) {
      throw new ObjectNotFoundException("Process " + workFlowId + " not found");
    }
    return processesAttachmentService.getProcessDocuments(userId, workFlowId);
  }

  @Override
  public Work createWorkDraft(Work draft, long userId) throws IllegalAccessException, ObjectNotFoundException {
    long workFlowId = workFlowIdOf(draft);
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userId);
    if (workFlow == null) {
      throw new ObjectNotFoundException("Process " + workFlowId + " not found");
    }
    // Needs the request right; isEnabled isn't tested here, unlike in createWork.
    if (workFlow.getAcl() == null || !workFlow.getAcl().isCanAddRequest()) {
      throw new IllegalAccessException("User " + userId + " may not request process " + workFlowId);
    }
    // Id 0 makes writeWorkDraftRows take the new-draft path whatever id was sent, and the caller
    // becomes the creator.
    draft.setId(0);
    draft.setCreatorId(userId);
    draft.setIsDraft(true);
    draft.setWorkFlow(workFlow);
    return saveWorkDraftRows(draft, userId, draft.getFormValues(), true);
  }

  /**
   * Saves a draft with the stored creator, dates, task and process; its row is written only when its title or
   * description changed, its values whenever they are given.
   */
  @Override
  public Work updateWorkDraft(Work draft, long userId) throws IllegalAccessException, ObjectNotFoundException {
    // Throws unless the draft exists, is still a draft and belongs to the user.
    Work stored = getWorkDraft(draft.getId(), userId);
    boolean rowChanged = !Objects.equals(stored.getTitle(), draft.getTitle())
        || !Objects.equals(stored.getDescription(), draft.getDescription());
    // The stored creator, dates, task and process replace whatever was sent, so only the title,
    // the description and the values can change.
    draft.setCreatorId(stored.getCreatorId());
    draft.setCreatedDate(stored.getCreatedDate());
    draft.setModifiedDate(stored.getModifiedDate());
    draft.setTaskId(stored.getTaskId());
    draft.setIsDraft(true);
    draft.setWorkFlow(stored.getWorkFlow());
    // When values are sent the update never fails as unchanged: the values are written, and the
    // row only if its text changed.
    if (draft.getFormValues() != null) {
      return saveWorkDraftRows(draft, userId, draft.getFormValues(), rowChanged);
    }
    if (!rowChanged) {
      throw new IllegalArgumentException(NO_CHANGES);
    }
    // With no values, only the row is saved, through the storage's own draft save.
    return processesStorage.saveWorkDraft(draft, userId);
  }

  @Override
  public Work getWorkDraft(long draftId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    Work draft = processesStorage.getWorkDraftById(draftId);
    // A submitted request is no longer a draft, so it reads as not found.
    if (draft == null || !Boolean.TRUE.equals(draft.getIsDraft())) {
      throw new ObjectNotFoundException("Draft " + draftId + " not found");
    }
    if (draft.getCreatorId() != userId) {
      throw new IllegalAccessException("User " + userId + " doesn't own draft " + draftId);
    }
    return draft;
  }

  @Override
  public void deleteWorkDraftById(long draftId, long userId) throws IllegalAccessException, ObjectNotFoundException {
    deleteDraft(getWorkDraft(draftId, userId));
  }

  @Override
  public void deleteWorkDraftById(long draftId) {
    // No rights are checked; a missing id, or a request that isn't a draft, is ignored.
    Work draft = processesStorage.getWorkDraftById(draftId);
    if (draft != null && Boolean.TRUE.equals(draft.getIsDraft())) {
      deleteDraft(draft);
    }
  }

  /**
   * Writes a new draft's row, then its values and the process's attachments; or an existing draft's values, then its
   * row when asked. In the caller's transaction.
   */
  public Work writeWorkDraftRows(Work draft, long userId, Map<Long, Map<String, List<Object>>> values,
                                 boolean writeRow) throws IllegalAccessException {
    RequestValuesPlugin plugin = requestValuesPlugin;
    // Values need the plugin, and this is checked before any write.
    if (values != null && plugin == null) {
      throw new IllegalArgumentException(VALUES_UNSUPPORTED);
    }
    long workFlowId = workFlowIdOf(draft);
    // A new draft's row is written first, so its id exists for the values and for the attachment
    // copy; the process attachments are copied only when the draft is created. On an existing
    // draft the values go first, then the row when asked.
    if (draft.getId() == 0) {
      draft.setIsDraft(true);
      Work saved = processesStorage.saveWorkDraftRow(draft, userId);
      if (values != null) {
        plugin.writeDraftValues(workFlowId, saved.getId(), values, userIdentity(userId));
      }
      saved.setAttachments(processesStorage.copyProcessAttachmentsToDraft(saved.getId(), saved.getWorkFlow(), userId));
      return saved;
    }
    if (values != null) {
      plugin.writeDraftValues(workFlowId, draft.getId(), values, userIdentity(userId));
    }
    // With writeRow false, the sent draft is returned as it is, without reading it back from
    // storage.
    return writeRow ? processesStorage.saveWorkDraftRow(draft, userId) : draft;
  }

  /** {@link #writeWorkDraftRows(Work, long, Map, boolean)} in one transaction of its own, or in the caller's one. */
  @ContainerTransactional(atomic = true)
  public Work saveWorkDraftRows(Work draft, long userId, Map<Long, Map<String, List<Object>>> values,
                                boolean writeRow) throws IllegalAccessException {
    return inTransaction(() -> writeWorkDraftRows(draft, userId, values, writeRow));
  }

  @Override
  public Work createWork(Work request, long userId) throws IllegalAccessException, ObjectNotFoundException {
    return createWork(request, userId, null);
  }

  /**
   * Submits a request. Its form values are checked by the plugin before its task is created and written after; a
   * refused write removes the task again.
   *
   * @param sent the request as its sender sent it, handed to the storage that ends the creation; null for the request
   */
  @Override
  public Work createWork(Work request, long userId, Work sent) throws IllegalAccessException, ObjectNotFoundException {
    long workFlowId = workFlowIdOf(request);
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowId, userId);
    if (workFlow == null) {
      throw new ObjectNotFoundException("Process " + workFlowId + " not found");
    }
    // A disabled process refuses new requests, even from users who hold the request right.
    if (!workFlow.isEnabled() || workFlow.getAcl() == null || !workFlow.getAcl().isCanAddRequest()) {
      throw new IllegalAccessException("User " + userId + " may not request process " + workFlowId);
    }
    Long draftId = request.getDraftId();
    // A draft named by the request must belong to the user and to the same process; a draft of
    // another process reads as not found.
    if (draftId != null && workFlowIdOf(getWorkDraft(draftId, userId)) != workFlowId) {
      throw new ObjectNotFoundException("Draft " + draftId + " of process " + workFlowId + " not found");
    }
    Map<Long, Map<String, List<Object>>> values = request.getFormValues();
    // Without form values, the storage saves the request alone and the plugin isn't involved.
    if (values == null) {
      return processesStorage.saveWork(request, userId);
    }
    RequestValuesPlugin plugin = requestValuesPlugin;
    if (plugin == null) {
      throw new IllegalArgumentException(VALUES_UNSUPPORTED);
    }
    Identity identity = userIdentity(userId);
    // The values are checked before the task exists, so a refusal leaves nothing to undo.
    plugin.checkRequestValues(workFlowId, draftId, values, identity);
    Work created = processesStorage.createRequest(request, userId);
    // If writing the values fails after the task was created, the task is removed and the same
    // exception is rethrown; completeRequest runs only after a successful write.
    try {
      plugin.writeRequestValues(workFlowId, draftId, created.getId(), values, identity);
    } catch (IllegalAccessException | RuntimeException e) {
      processesStorage.removeRequest(created.getId());
      throw e;
    }
    // The storage receives the sent request when one is given, otherwise the request itself.
    return processesStorage.completeRequest(created, sent == null ? request : sent, userId);
  }

  @Override
  public List<Work> getWorks(long userId, WorkFilter filter, int offset, int limit) throws Exception {
    return processesStorage.getWorks(userId, filter, offset, limit);
  }

  /**
   * Archives the user's completed (closed or canceled) requests not archived yet, each re-read just before its turn;
   * one refused or gone is skipped.
   *
   * @return the number of requests archived
   */
  @Override
  public int archiveFinishedWorks(long userId) throws Exception {
    WorkFilter filter = new WorkFilter();
    filter.setArchived(Boolean.FALSE);
    filter.setCompleted(Boolean.TRUE);
    int archived = 0;
    // Each listed request is checked again in memory and then re-read, since the list can be stale
    // by the time its turn comes.
    for (Work candidate : processesStorage.getWorks(userId, filter, 0, 0)) {
      if (!candidate.isCompleted()) {
        continue;
      }
      Work work = processesStorage.getWorkById(candidate.getId());
      if (work == null || !work.isCompleted() || work.isArchived()) {
        continue;
      }
      // Only refused or vanished requests are skipped; any other exception ends the loop and
      // propagates.
      try {
        archiveWork(work.getId(), true, userId);
        archived++;
      } catch (IllegalAccessException | ObjectNotFoundException e) {
        LOG.debug("Request {} of user {} isn't archived", work.getId(), userId, e);
      }
    }
    return archived;
  }

  /** Archives (checked) or unarchives a request of its requester. */
  @Override
  public Work archiveWork(long id, boolean checked, long userId) throws IllegalAccessException, ObjectNotFoundException {
    Work work = request(id);
    if (work.getCreatorId() != userId) {
      throw new IllegalAccessException("User " + userId + " may not archive request " + id);
    }
    // The returned request is the one read before the write, with only its archived flag set in
    // memory rather than read back.
    processesStorage.saveRequestState(id, null, checked, null);
    work.setArchived(checked);
    return work;
  }

  /** Cancels a pending request of its requester: it is closed as canceled, and the cancellation is announced. */
  @Override
  public Work cancelWork(long workId, long userIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    Work work = request(workId);
    if (work.getCreatorId() != userIdentityId) {
      throw new IllegalAccessException("User " + userIdentityId + " may not cancel request " + workId);
    }
    // A finished request can't be canceled; the message is a key.
    if (RequestState.isFinished(work)) {
      throw new IllegalStateException("processes.request.closed");
    }
    // The state is written before the cancellation is broadcast, and the request is re-read
    // afterwards so the stored state is returned.
    processesStorage.saveRequestState(workId, true, null, true);
    processesStorage.broadcastRequestCanceled(workId);
    return processesStorage.getWorkById(workId);
  }

  /** The pending requests of the processes the user edits. */
  @Override
  public List<Work> getPendingApprovals(long userIdentityId, int offset, int limit) {
    List<Long> managed = processesStorage.findWorkFlowRights(new ProcessesFilter(null, null, Boolean.TRUE, null), userIdentityId)
                                         .stream()
                                         .map(WorkFlow::getId)
                                         .toList();
    // With no edited process, an empty list is returned without querying the requests.
    return managed.isEmpty() ? List.of() : processesStorage.getRequests(managed, Boolean.FALSE, offset, limit);
  }

  @Override
  public Work updateWorkCompleted(Long taskId, boolean completed) throws Exception {
    // No rights are checked here; the overload that takes a user checks them first.
    return processesStorage.updateWorkCompleted(taskId, completed);
  }

  /** Completes or reopens a request for an editor of its process. */
  @Override
  public Work updateWorkCompleted(Long taskId, boolean completed, long userId) throws Exception {
    // The request must exist, and the user must be able to edit its process; a process that is
    // gone is refused like a missing right.
    WorkFlow workFlow = processesStorage.getWorkFlowById(workFlowIdOf(request(taskId)), userId);
    if (workFlow == null || workFlow.getAcl() == null || !workFlow.getAcl().isCanEdit()) {
      throw new IllegalAccessException("User " + userId + " may not complete request " + taskId);
    }
    return updateWorkCompleted(taskId, completed);
  }

  private Work request(long id) throws ObjectNotFoundException {
    Work work = processesStorage.getWorkById(id);
    if (work == null) {
      throw new ObjectNotFoundException("Request " + id + " not found");
    }
    return work;
  }

  private void deleteDraft(Work draft) {
    // The draft event carries the draft id and its process id.
    processesStorage.deleteWorkDraftById(draft.getId());
    broadcast(ProcessesEvents.REQUEST_DRAFT_DELETED, draft.getId(), workFlowIdOf(draft));
  }

  /** The ids of the processes filed in the category or its subcategories, first seen first. */
  private List<Long> processIdsOfCategory(long categoryId) {
    // Example: category 4 with subcategories 6 and 9 gives the processes linked to 4, then to 6,
    // then to 9, each id once; objects of other types are dropped.
    if (categoryLinkService == null) {
      return List.of();
    }
    List<Long> categoryIds = new ArrayList<>(List.of(categoryId));
    if (categoryService != null) {
      categoryIds.addAll(categoryService.getSubcategoryIds(categoryId, 0, 0, ProcessCategories.FILTER_DEPTH));
    }
    return categoryIds.stream()
                      .flatMap(id -> categoryLinkService.getLinkedObjects(id, List.of(ProcessCategories.OBJECT_TYPE), 0, 0)
                                                        .stream())
                      .filter(object -> ProcessCategories.OBJECT_TYPE.equals(object.getType()))
                      .map(object -> Long.valueOf(object.getId()))
                      .distinct()
                      .toList();
  }

  /** Whether the user sees a process among those to filter by: enabled and requested or read, or edited. */
  private static boolean isListed(WorkFlow workFlow) {
    ProcessPermission acl = workFlow.getAcl();
    return acl != null && (acl.isCanEdit() || workFlow.isEnabled() && (acl.isCanAccess() || acl.isCanAddRequest()));
  }

  private static boolean fieldsChanged(WorkFlow stored, WorkFlow edited) {
    // Attachments count only when sent, so a null list is no change. The labels compared are the
    // checked ones already set on the edited process.
    return !Objects.equals(stored.getTitle(), edited.getTitle())
        || !Objects.equals(stored.getDescription(), edited.getDescription())
        || !Objects.equals(stored.getSummary(), edited.getSummary())
        || stored.isEnabled() != edited.isEnabled()
        || !Objects.equals(stored.getRequestsCreators(), edited.getRequestsCreators())
        || !Objects.equals(stored.getLabels(), edited.getLabels())
        || !Objects.equals(stored.getIllustrativeAttachment(), edited.getIllustrativeAttachment())
        || edited.getAttachments() != null && !edited.getAttachments().equals(stored.getAttachments());
  }

  /** The requester forms, distinct and ascending, in a new list. */
  private static List<Long> requesterForms(List<Long> formIds) {
    if (formIds == null) {
      return new ArrayList<>();
    }
    // A single null or non-positive id refuses the whole list; [5, 3, 5] gives [3, 5].
    if (formIds.stream().anyMatch(id -> id == null || id <= 0)) {
      throw new IllegalArgumentException(REQUESTER_FORM_INVALID);
    }
    return new ArrayList<>(formIds.stream().distinct().sorted().toList());
  }

  /** The stated translations of the title, description and summary, null when none is stated. */
  private static Map<String, Map<String, String>> translationsOf(WorkFlow workFlow) {
    Map<String, Map<String, String>> translations = new HashMap<>();
    if (workFlow.getTitleTranslations() != null) {
      translations.put(ProcessTranslationService.TITLE, workFlow.getTitleTranslations());
    }
    if (workFlow.getDescriptionTranslations() != null) {
      translations.put(ProcessTranslationService.DESCRIPTION, workFlow.getDescriptionTranslations());
    }
    if (workFlow.getSummaryTranslations() != null) {
      translations.put(ProcessTranslationService.SUMMARY, workFlow.getSummaryTranslations());
    }
    // Null rather than an empty map, which updateWorkFlow reads as no translation change.
    return translations.isEmpty() ? null : translations;
  }

  private static Long formIdOf(Long formId) {
    // 0 and null both mean no form.
    return formId == null || formId == 0 ? null : formId;
  }

  private static RequestValuesPlugin required(RequestValuesPlugin plugin) {
    if (plugin == null) {
      throw new IllegalArgumentException(FORM_UNSUPPORTED);
    }
    return plugin;
  }

  /** The space of the id, which the user administers the processes of or manages. */
  private Space managedSpace(String spaceId, Identity identity) throws IllegalAccessException, ObjectNotFoundException {
    // The space is looked up before the rights, so an unknown id gives ObjectNotFoundException
    // whatever the user.
    Space space = spaceOf(spaceId);
    if (space == null) {
      throw new ObjectNotFoundException("Space " + spaceId + " not found");
    }
    // Either the admin group or a manager role in the space lets the user through.
    if (!identity.isMemberOf(ADMIN_GROUP) && !isSpaceManager(identity, space)) {
      throw new IllegalAccessException("User " + identity.getUserId() + " may not manage the processes of space " + spaceId);
    }
    return space;
  }

  private boolean isSpaceManager(Identity identity, Space space) {
    // A manager either by membership with the manager role in the space group, or as the space
    // service reports it.
    return space != null
        && (identity.isMemberOf(space.getGroupId(), "manager") || spaceService.isManager(space, identity.getUserId()));
  }

  private Space spaceOf(String spaceId) {
    // A null id gives null without a lookup.
    return spaceId == null ? null : spaceService.getSpaceById(spaceId);
  }

  /** Refuses a project that doesn't exist or isn't attached to the space. */
  private void checkEligible(long projectId, Space space) {
    ProjectDto project = null;
    // A null space or a non-positive id leaves project null, which is refused below with the same
    // key as an unknown project. The space's group is read only when a project was found, so a
    // null space never reaches getGroupId.
    if (space != null && projectId > 0) {
      try {
        project = projectService.getProject(projectId);
      } catch (EntityNotFoundException e) { // NOSONAR an unknown project is not eligible
        project = null;
      }
    }
    if (project == null || !isAttachedToSpace(project, space.getGroupId())) {
      throw new IllegalArgumentException(PROJECT_NOT_ELIGIBLE);
    }
  }

  /** The group a project manager or participant entry names ("role:group" or "group"), null for a user. */
  private static String groupOf(String entry) {
    // Example: manager:/spaces/a gives /spaces/a, /spaces/b gives itself, and someuser gives null.
    int colon = entry.indexOf(':');
    if (colon >= 0) {
      return entry.substring(colon + 1);
    }
    return entry.startsWith("/") ? entry : null;
  }

  /**
   * Checks the labels sent for a project (0 for one not created yet), before any write: a label given by id must be one
   * of the project, which gives its name; a name, trimmed, is that of a label of the project, ignoring case, or one to
   * create (id 0). Repeated labels are merged, the first kept.
   */
  private List<WorkFlowLabel> checkedLabels(List<WorkFlowLabel> sent, long projectId, Identity identity) {
    // Keyed by lowercase name for labels to create and by id for existing ones, and kept in
    // insertion order, so the first occurrence wins and keeps its place.
    Map<String, WorkFlowLabel> labels = new LinkedHashMap<>();
    // Loaded at most once, and only when a name is sent.
    List<LabelDto> projectLabels = null;
    for (WorkFlowLabel label : sent == null ? List.<WorkFlowLabel> of() : sent) {
      WorkFlowLabel checked;
      if (label.getId() != 0) {
        // With project 0 every id is refused, since no stored label is looked up.
        LabelDto stored = projectId == 0 ? null : labelService.getLabel(label.getId());
        if (stored == null || stored.getProject() == null || stored.getProject().getId() != projectId) {
          throw new IllegalArgumentException(LABEL_NOT_IN_PROJECT);
        }
        checked = new WorkFlowLabel(stored.getId(), stored.getName());
      } else {
        String name = label.getName() == null ? "" : label.getName().trim();
        if (name.isEmpty() || name.length() > LABEL_MAX_LENGTH) {
          throw new IllegalArgumentException(LABEL_INVALID_NAME);
        }
        if (projectLabels == null) {
          projectLabels = projectId == 0 ? List.of() : labelService.findLabelsByProject(projectId, identity, 0, 0);
        }
        // A name matching an existing label's trimmed name, ignoring case, takes that label's id
        // and stored name. Example: "urgent " with project label "Urgent" (id 12) gives (12,
        // Urgent), and a later id 12 merges into it. "Review" with no match gives (0, Review).
        checked = projectLabels.stream()
                               .filter(stored -> stored.getName() != null && name.equalsIgnoreCase(stored.getName().trim()))
                               .findFirst()
                               .map(stored -> new WorkFlowLabel(stored.getId(), stored.getName()))
                               .orElse(new WorkFlowLabel(0, name));
      }
      // Locale.ROOT keeps the lowercasing independent of the server's locale, so "Review" and
      // "REVIEW" merge the same way everywhere.
      String key = checked.getId() == 0 ? checked.getName().toLowerCase(Locale.ROOT) : String.valueOf(checked.getId());
      labels.putIfAbsent(key, checked);
    }
    return new ArrayList<>(labels.values());
  }

  /** Creates the checked labels with no id in the project, owned by the user; all the labels, in the same order. */
  private List<WorkFlowLabel> createdLabels(List<WorkFlowLabel> labels, long projectId, Identity identity) {
    List<WorkFlowLabel> created = new ArrayList<>();
    // The project is loaded once, and only if a label has to be created.
    ProjectDto project = null;
    for (WorkFlowLabel label : labels) {
      if (label.getId() == 0) {
        if (project == null) {
          try {
            project = projectService.getProject(projectId);
          } catch (EntityNotFoundException e) {
            // A project that disappears between the checks and this write fails the save as an
            // illegal state.
            throw new IllegalStateException("Project " + projectId + " of the process is gone", e);
          }
        }
        LabelDto dto = new LabelDto();
        dto.setName(label.getName());
        dto.setUsername(identity.getUserId());
        dto.setProject(project);
        // The new label keeps the checked name and takes its id from the created label.
        label = new WorkFlowLabel(labelService.createLabel(dto).getId(), label.getName());
      }
      created.add(label);
    }
    return created;
  }

  /** The requester forms the plugin accepts, one by one, for a process in the project; none without a plugin. */
  private static List<Long> formsOfProject(RequestValuesPlugin plugin, long workFlowId, long projectId, List<Long> formIds,
                                           Identity identity) throws IllegalAccessException {
    List<Long> accepted = new ArrayList<>();
    // Each form is checked on its own, so one refusal drops only that form. Only
    // IllegalArgumentException counts as a refusal; an IllegalAccessException stops the save.
    for (Long formId : plugin == null ? List.<Long> of() : formIds) {
      try {
        plugin.checkRequesterForms(workFlowId, projectId, List.of(formId), identity);
        accepted.add(formId);
      } catch (IllegalArgumentException e) {
        LOG.debug("Requester form {} is dropped from process {} moving to project {}", formId, workFlowId, projectId, e);
      }
    }
    return accepted;
  }

  /** The security identity of an enabled user, with its memberships. */
  private Identity userIdentity(long userId) throws IllegalAccessException {
    // The social identity must exist and be enabled; its remote id then gives the security
    // identity with its memberships.
    org.welvelix.social.core.identity.model.Identity identity = identityManager.getIdentity(userId);
    Identity userIdentity = identity == null || !identity.isEnable() ? null : userACL.getUserIdentity(identity.getRemoteId());
    if (userIdentity == null) {
      throw new IllegalAccessException("User " + userId + " is unknown or disabled");
    }
    return userIdentity;
  }

  private void broadcast(String event, Object source, Object data) {
    try {
      // Listener failures are logged and never thrown, so the operation that broadcast still
      // completes.
      listenerService.broadcast(event, source, data);
    } catch (Exception e) {
      LOG.warn("Event {} of {} couldn't be broadcast", event, source, e);
    }
  }
}
