// Stand-in for the task add-on's per-task comment summary.
package org.welvelix.task.dto;

import java.util.Date;

/**
 * @param taskId the task
 * @param commentsCount the comments, replies included
 * @param lastCommentDate when the last comment was written, null without comment
 * @param lastCommentAuthor who wrote it
 * @param lastCommentId its id
 */
public record CommentsSummaryDto(long taskId, long commentsCount, Date lastCommentDate, String lastCommentAuthor,
                                 long lastCommentId) {

  public long getCommentsCount() {
    return commentsCount;
  }
}
