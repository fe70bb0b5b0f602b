// Stand-in for the task add-on's label service, in memory: labels of a project and the tasks they mark.
package org.welvelix.task.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.services.security.Identity;
import org.welvelix.task.dto.LabelDto;
import org.welvelix.task.dto.TaskDto;

public class LabelService {

  private final Map<Long, LabelDto>  labels     = new ConcurrentHashMap<>();

  private final Map<Long, Set<Long>> labelTasks = new ConcurrentHashMap<>();

  private final AtomicLong           ids        = new AtomicLong();

  public LabelDto getLabel(long id) {
    return labels.get(id);
  }

  public LabelDto createLabel(LabelDto label) {
    label.setId(ids.incrementAndGet());
    labels.put(label.getId(), label);
    return label;
  }

  public List<LabelDto> findLabelsByProject(long projectId, Identity currentUser, int offset, int limit) {
    return page(labels.values().stream().filter(l -> l.getProject() != null && l.getProject().getId() == projectId).toList(),
                offset,
                limit);
  }

  public List<LabelDto> findLabelsByTask(TaskDto task, long projectId, Identity currentUser, int offset, int limit) {
    return page(findLabelsByProject(projectId, currentUser, 0, 0).stream()
                                                                 .filter(l -> labelTasks.getOrDefault(l.getId(), Set.of())
                                                                                        .contains(task.getId()))
                                                                 .toList(),
                offset,
                limit);
  }

  public void addTaskToLabel(TaskDto task, long labelId) {
    labelTasks.computeIfAbsent(labelId, id -> ConcurrentHashMap.newKeySet()).add(task.getId());
  }

  public void removeTaskFromLabel(TaskDto task, long labelId) {
    labelTasks.getOrDefault(labelId, Set.of()).remove(task.getId());
  }

  /** A page in id order; a limit of 0 or less reads them all. */
  private static List<LabelDto> page(List<LabelDto> found, int offset, int limit) {
    List<LabelDto> sorted = new ArrayList<>(found);
    sorted.sort(Comparator.comparingLong(LabelDto::getId));
    return sorted.stream().skip(offset).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
  }
}
