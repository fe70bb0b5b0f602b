package org.welvelix.processes.model;

/**
 * A pending "add task to project" job.
 *
 * @param seq sequence number of the job
 * @param requestedBy user id that triggered the change
 * @param projectId target project id
 * @param attempts number of passes that have handled the job
 */
public record ProjectMoveState(long seq, String requestedBy, long projectId, int attempts) {
}
