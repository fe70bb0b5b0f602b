package org.welvelix.processes.model;

import java.util.Date;

/**
 * Light projection of a work draft.
 */
public record WorkDraftRef(long id, long ownerId, long workFlowId, String title, Date createdDate,
                           Date modifiedDate) {
}
