// Stand-in for the task add-on's task service: tasks are rows of the platform's database, queried through the
// JPA criteria that a TaskQuery's conditions build; an update is broadcast with the task before and after it.
package org.welvelix.task.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.task.dao.OrderBy;
import org.welvelix.task.dao.TaskQuery;
import org.welvelix.task.dao.condition.SingleCondition;
import org.welvelix.task.domain.Status;
import org.welvelix.task.domain.Task;
import org.welvelix.task.dto.TaskDto;
import org.welvelix.task.exception.EntityNotFoundException;

public class TaskService extends TaskStore {

  /** Broadcast after a task update, with a {@link TaskPayload} as data. */
  public static final String    TASK_UPDATED = "exo.task.taskUpdate";

  private static final Log      LOG          = ExoLogger.getLogger(TaskService.class);

  private final ListenerService listenerService;

  public TaskService(EntityManagerService entityManagerService, ListenerService listenerService) {
    super(entityManagerService);
    this.listenerService = listenerService;
  }

  public TaskDto getTask(long id) throws EntityNotFoundException {
    TaskDto task = inTransaction(em -> toDto(em.find(Task.class, id)));
    if (task == null) {
      throw new EntityNotFoundException(id, Task.class);
    }
    return task;
  }

  public TaskDto createTask(TaskDto dto) {
    return inTransaction(em -> {
      Task task = new Task();
      copy(em, dto, task);
      task.setCreatedBy(dto.getCreatedBy());
      task.setCreatedTime(dto.getCreatedTime() == null ? new Date() : dto.getCreatedTime());
      em.persist(task);
      em.flush();
      return toDto(task);
    });
  }

  public TaskDto updateTask(TaskDto dto) {
    TaskDto[] beforeAndAfter = inTransaction(em -> {
      Task task = em.find(Task.class, dto.getId());
      if (task == null) {
        throw new IllegalArgumentException("Task " + dto.getId() + " doesn't exist");
      }
      TaskDto before = toDto(task);
      copy(em, dto, task);
      em.flush();
      return new TaskDto[] { before, toDto(task) };
    });
    try {
      listenerService.broadcast(TASK_UPDATED, null, new TaskPayload(beforeAndAfter[0], beforeAndAfter[1]));
    } catch (Exception e) {
      LOG.warn("The update of task {} couldn't be broadcast", dto.getId(), e);
    }
    return beforeAndAfter[1];
  }

  public void deleteTask(long id) {
    inTransaction(em -> {
      Task task = em.find(Task.class, id);
      if (task != null) {
        em.remove(task);
      }
      return null;
    });
  }

  /** A page of the tasks that match; a limit of 0 or less reads them all. */
  public List<TaskDto> findTasks(TaskQuery query, int offset, int limit) {
    return inTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Task> criteria = cb.createQuery(Task.class);
      Root<Task> root = criteria.from(Task.class);
      criteria.select(root).where(where(cb, criteria, root, query));
      List<Order> orders = new ArrayList<>();
      for (OrderBy orderBy : query.getOrderBy()) {
        orders.add(orderBy.isAscending() ? cb.asc(SingleCondition.path(root, orderBy.getFieldName()))
                                         : cb.desc(SingleCondition.path(root, orderBy.getFieldName())));
      }
      criteria.orderBy(orders);
      TypedQuery<Task> typed = em.createQuery(criteria).setFirstResult(offset);
      if (limit > 0) {
        typed.setMaxResults(limit);
      }
      return typed.getResultList().stream().map(TaskService::toDto).toList();
    });
  }

  public int countTasks(TaskQuery query) {
    return inTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Long> criteria = cb.createQuery(Long.class);
      Root<Task> root = criteria.from(Task.class);
      criteria.select(cb.count(root)).where(where(cb, criteria, root, query));
      return em.createQuery(criteria).getSingleResult().intValue();
    });
  }

  /** The distinct values of a field path, such as "status.project.id", over the tasks that match. */
  public List<Object> selectTaskField(TaskQuery query, String fieldPath) {
    return inTransaction(em -> {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Object> criteria = cb.createQuery(Object.class);
      Root<Task> root = criteria.from(Task.class);
      criteria.select(SingleCondition.path(root, fieldPath)).distinct(true).where(where(cb, criteria, root, query));
      return em.createQuery(criteria).getResultList();
    });
  }

  private static Predicate where(CriteriaBuilder cb, CriteriaQuery<?> criteria, Root<Task> root, TaskQuery query) {
    Predicate predicate = query.getCondition().toPredicate(cb, criteria, root);
    if (query.getProjectIds() != null) {
      predicate = cb.and(predicate, SingleCondition.path(root, "status.project.id").in(query.getProjectIds()));
    }
    return predicate;
  }

  private static void copy(EntityManager em, TaskDto dto, Task task) {
    task.setTitle(dto.getTitle());
    task.setDescription(dto.getDescription());
    task.setCompleted(dto.isCompleted());
    task.setStatus(dto.getStatus() == null || dto.getStatus().getId() == null ? null
                                                                              : em.find(Status.class,
                                                                                        dto.getStatus().getId()));
  }

  static TaskDto toDto(Task task) {
    if (task == null) {
      return null;
    }
    TaskDto dto = new TaskDto();
    dto.setId(task.getId());
    dto.setTitle(task.getTitle());
    dto.setDescription(task.getDescription());
    dto.setCreatedBy(task.getCreatedBy());
    dto.setCreatedTime(task.getCreatedTime());
    dto.setCompleted(task.isCompleted());
    dto.setStatus(toDto(task.getStatus()));
    return dto;
  }
}
