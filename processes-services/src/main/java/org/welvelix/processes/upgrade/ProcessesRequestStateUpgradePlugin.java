/*
 * Walks request records that have no state, a page at a time, and derives each one's flags from
 * its task before saving them through the storage. Each page is requested after the last task id
 * of the previous page. The loop stops on the first page shorter than PAGE_SIZE, and the entity
 * manager is cleared between pages.
 */
package org.welvelix.processes.upgrade;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.upgrade.UpgradeProductPlugin;
import org.welvelix.container.xml.InitParams;
import org.welvelix.processes.dao.RequestDAO;
import org.welvelix.processes.entity.RequestEntity;
import org.welvelix.processes.storage.ProcessesStorage;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;
import org.welvelix.task.service.TaskService;

/**
 * Gives each request record without state the state its task held in the former schema: canceled when the task is in
 * a "canceled" column, archived when the task is completed, and the task completed now when it is still open in a
 * "canceled" or "validated" column.
 */
public class ProcessesRequestStateUpgradePlugin extends UpgradeProductPlugin {

  private static final Log           LOG       = ExoLogger.getLogger(ProcessesRequestStateUpgradePlugin.class);

  /** Records read per page. */
  private static final int           PAGE_SIZE = 200;

  private final RequestDAO           requestDAO;

  private final TaskService          taskService;

  private final ProcessesStorage     processesStorage;

  private final EntityManagerService entityManagerService;

  public ProcessesRequestStateUpgradePlugin(InitParams params,
                                            RequestDAO requestDAO,
                                            TaskService taskService,
                                            ProcessesStorage processesStorage,
                                            EntityManagerService entityManagerService) {
    super(params);
    this.requestDAO = requestDAO;
    this.taskService = taskService;
    this.processesStorage = processesStorage;
    this.entityManagerService = entityManagerService;
  }

  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    int saved = 0;
    long lastTaskId = 0;
    List<RequestEntity> page;
    do {
      page = requestDAO.findWithoutStateAfter(lastTaskId, PAGE_SIZE);
      for (RequestEntity request : page) {
        saveState(request.getTaskId());
        lastTaskId = request.getTaskId();
      }
      // Counts every request on the page, including those whose task was missing, because
      // saveState still saves a state for them.
      saved += page.size();
      // Detaching the entities loaded so far stops the persistence context from growing across
      // pages.
      entityManagerService.getEntityManager().clear();
    } while (page.size() == PAGE_SIZE);
    LOG.info("{} requests got their state", saved);
  }

  private void saveState(long taskId) {
    TaskDto task;
    try {
      task = taskService.getTask(taskId);
    } catch (EntityNotFoundException e) {
      LOG.warn("The task of the request {} doesn't exist", taskId);
      // A missing task does not stop the upgrade: the request is saved with canceled and archived
      // false and a null complete flag.
      task = null;
    }
    // A null task or status gives a null column, which matches neither name below.
    String column = task == null || task.getStatus() == null ? null : StringUtils.trim(task.getStatus().getName());
    boolean canceled = "canceled".equalsIgnoreCase(column);
    boolean archived = task != null && task.isCompleted();
    // An open task in a " Validated " column trims to "Validated", giving canceled false, archived
    // false and complete true.
    boolean complete = task != null && !task.isCompleted() && (canceled || "validated".equalsIgnoreCase(column));
    processesStorage.saveRequestState(taskId, canceled, archived, complete ? Boolean.TRUE : null);
  }
}
