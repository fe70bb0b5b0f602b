/*
 * Runs once as a product upgrade step. It loads every process entity and gives a space to each one
 * whose space id is null. It then counts the processes per project id. For each process whose
 * nonzero project id belongs to that process alone, it pages through the project's tasks and
 * writes a request row for each task that has none yet. Both passes share the one loaded list.
 * assignSpace writes its change through the DAO at once, the persistence context is cleared after
 * every page of tasks, and the final count is only logged.
 */
package org.welvelix.processes.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.upgrade.UpgradeProductPlugin;
import org.welvelix.container.xml.InitParams;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.dao.WorkFlowDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.entity.WorkFlowEntity;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dao.condition.PredicateCondition;
import org.welvelix.task.dto.ProjectDto;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.ProjectService;
import org.welvelix.task.service.TaskService;

/**
 * Upgrades the processes of the former schema: a process without space takes the single space that its project (or,
 * without project, its participants) names; the tasks of a project fed by one process only are recorded as the
 * requests of that process, page by page, each page committed, those already recorded left as they are.
 */
public class ProcessesRequestUpgradePlugin extends UpgradeProductPlugin {

  private static final Log           LOG       = ExoLogger.getLogger(ProcessesRequestUpgradePlugin.class);

  /** Tasks read per page. */
  private static final int           PAGE_SIZE = 200;

  private final WorkFlowDAO          workFlowDAO;

  private final RequestDAO           requestDAO;

  private final TaskService          taskService;

  private final ProjectService       projectService;

  private final IdentityManager      identityManager;

  private final SpaceService         spaceService;

  /**
   * Used only to clear the persistence context between pages of tasks.
   */
  private final EntityManagerService entityManagerService;

  public ProcessesRequestUpgradePlugin(InitParams params,
                                       WorkFlowDAO workFlowDAO,
                                       RequestDAO requestDAO,
                                       TaskService taskService,
                                       ProjectService projectService,
                                       IdentityManager identityManager,
                                       SpaceService spaceService,
                                       EntityManagerService entityManagerService) {
    super(params);
    this.workFlowDAO = workFlowDAO;
    this.requestDAO = requestDAO;
    this.taskService = taskService;
    this.projectService = projectService;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.entityManagerService = entityManagerService;
  }

  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    List<WorkFlowEntity> workFlows = workFlowDAO.findAll();
    workFlows.stream().filter(workFlow -> workFlow.getSpaceId() == null).forEach(this::assignSpace);
    // Processes without project all share the key 0 here. Example: processes A and B on project 11
    // and C on project 12 give {11=2, 12=1}, so only C gets its tasks recorded.
    Map<Long, Long> processesOfProject = workFlows.stream()
                                                  .collect(Collectors.groupingBy(WorkFlowEntity::getProjectId,
                                                                                 Collectors.counting()));
    int recorded = 0;
    for (WorkFlowEntity workFlow : workFlows) {
      // Key 0 is skipped because it gathers the processes without project; the Long count is
      // unboxed before it is compared with 1.
      if (workFlow.getProjectId() != 0 && processesOfProject.get(workFlow.getProjectId()) == 1) {
        recorded += recordRequests(workFlow.getId(), workFlow.getProjectId());
      }
    }
    LOG.info("{} processes read, {} of their existing tasks recorded as requests", workFlows.size(), recorded);
  }

  /** Gives the process the space of the one group its project or participants name, when that space exists. */
  private void assignSpace(WorkFlowEntity workFlow) {
    Collection<String> entries;
    // Project id 0 falls back on the process's own participants; a null participant set yields no
    // group, so the process gets no space.
    if (workFlow.getProjectId() == 0) {
      entries = workFlow.getParticipator() == null ? Set.of() : workFlow.getParticipator();
    } else {
      try {
        // A missing project raises EntityNotFoundException, which leaves this process unchanged
        // and lets the upgrade go on with the others.
        ProjectDto project = projectService.getProject(workFlow.getProjectId());
        // Managers and participants are merged, and either set may be null; an entry found in both
        // collapses in the set built next.
        entries = Stream.of(project.getManager(), project.getParticipator())
                        .filter(Objects::nonNull)
                        .flatMap(Set::stream)
                        .toList();
      } catch (EntityNotFoundException e) {
        LOG.warn("The project {} of the process {} doesn't exist", workFlow.getProjectId(), workFlow.getId());
        return;
      }
    }
    // Only entries holding a colon count, cut after their first colon ("a:b:c" gives "b:c"); the
    // set makes a group named by several entries count once.
    Set<String> groups = entries.stream()
                                .filter(entry -> entry.contains(":"))
                                .map(entry -> entry.substring(entry.indexOf(':') + 1))
                                .collect(Collectors.toSet());
    // Zero groups, or two groups or more, give no space, and so does a single group without a
    // space.
    Space space = groups.size() == 1 ? spaceService.getSpaceByGroupId(groups.iterator().next()) : null;
    if (space == null) {
      LOG.warn("No single space found for the process {} among the groups {}", workFlow.getId(), groups);
      return;
    }
    workFlow.setSpaceId(Long.valueOf(space.getId()));
    workFlowDAO.update(workFlow);
  }

  /** Records the project's tasks not recorded yet as requests of the process, by pages in task id order. */
  private int recordRequests(long workFlowId, long projectId) {
    int recorded = 0;
    // Keyset paging starts with the ids above 0.
    long lastTaskId = 0;
    List<TaskDto> page;
    do {
      // The lambda below needs an effectively final copy of the last id, which changes each round.
      long after = lastTaskId;
      TaskQuery query = new TaskQuery();
      query.setProjectIds(List.of(projectId));
      // Each query asks only for ids above the last one seen, in ascending id order, so the offset
      // stays 0: a page ending at task 950 makes the next query start after 950.
      query.addCondition(new PredicateCondition((cb, criteria, root) -> cb.greaterThan(root.<Long> get("id"), after)));
      query.setOrderBy(List.of(new OrderBy("id", true)));
      page = taskService.findTasks(query, 0, PAGE_SIZE);
      if (!page.isEmpty()) {
        recorded += recordPage(workFlowId, page);
        lastTaskId = page.get(page.size() - 1).getId();
      }
      // Runs after the page's requests are written, so the entities loaded for each page don't
      // pile up in the persistence context.
      entityManagerService.getEntityManager().clear();
    } while (page.size() == PAGE_SIZE);
    return recorded;
  }

  /** Records in one write the tasks of the page that have no record yet and whose creator is known. */
  private int recordPage(long workFlowId, List<TaskDto> page) {
    // One query per page finds which tasks already have a request; a task recorded for any
    // process, this one or another, is skipped.
    Map<Long, Long> recorded = requestDAO.findWorkFlowIdsByTaskIds(page.stream().map(TaskDto::getId).toList());
    List<RequestEntity> requests = new ArrayList<>();
    for (TaskDto task : page) {
      if (recorded.containsKey(task.getId())) {
        continue;
      }
      // A task whose creator yields no identity is logged, left out and not counted.
      Identity creator = identityManager.getOrCreateUserIdentity(task.getCreatedBy());
      if (creator == null) {
        LOG.warn("The task {} isn't recorded as a request: its creator {} is unknown",
                 task.getId(),
                 task.getCreatedBy());
      } else {
        requests.add(new RequestEntity(task.getId(), workFlowId, Long.valueOf(creator.getId())));
      }
    }
    // A page whose tasks were all skipped makes no write.
    if (!requests.isEmpty()) {
      requestDAO.createAll(requests);
    }
    // The number of new requests, which can be below the page size.
    return requests.size();
  }
}
