// Stand-in for the task add-on's comment service, in memory; a new comment is broadcast with its task.
package org.welvelix.task.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.welvelix.services.listener.ListenerService;
import org.welvelix.task.dto.CommentDto;
import org.welvelix.task.dto.CommentsSummaryDto;
import org.welvelix.task.dto.TaskDto;

public class CommentService {

  /** Broadcast after a comment is added, with the task as source and the comment as data. */
  public static final String     COMMENT_CREATED = "exo.task.commentCreated";

  private final List<CommentDto> comments        = new CopyOnWriteArrayList<>();

  private final AtomicLong       ids             = new AtomicLong();

  private final ListenerService  listenerService;

  public CommentService(ListenerService listenerService) {
    this.listenerService = listenerService;
  }

  public CommentDto addComment(TaskDto task, String author, String text) throws Exception {
    CommentDto comment = new CommentDto();
    comment.setId(ids.incrementAndGet());
    comment.setTask(task);
    comment.setAuthor(author);
    comment.setComment(text);
    comment.setCreatedTime(new Date());
    comments.add(comment);
    listenerService.broadcast(COMMENT_CREATED, task, comment);
    return comment;
  }

  public int countComments(long taskId) {
    return (int) comments.stream().filter(c -> c.getTask().getId() == taskId).count();
  }

  /** The comments of a task with their replies; comments here have no replies. */
  public int countCommentsWithSubs(long taskId) {
    return countComments(taskId);
  }

  /** The comment summaries of the tasks that have comments, by task id. */
  public Map<Long, CommentsSummaryDto> getCommentsSummaries(List<Long> taskIds) {
    return comments.stream()
                   .filter(c -> taskIds.contains(c.getTask().getId()))
                   .collect(Collectors.groupingBy(c -> c.getTask().getId()))
                   .entrySet()
                   .stream()
                   .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                     CommentDto last = e.getValue().get(e.getValue().size() - 1);
                     return new CommentsSummaryDto(e.getKey(), e.getValue().size(), last.getCreatedTime(), last.getAuthor(),
                                                   last.getId());
                   }));
  }
}
