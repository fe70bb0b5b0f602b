package org.welvelix.processes.rest.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** The body of a process sent by the process editor. */
@Data
public class WorkFlowEntity {

  private long                id;

  private String              title;

  private String              description;

  private String              summary;

  private boolean             enabled;

  /** By language tag; null when not stated. */
  private Map<String, String> titleTranslations;

  private Map<String, String> descriptionTranslations;

  private Map<String, String> summaryTranslations;

  /** Null keeps the stored forms, an empty list removes them. */
  private List<Long>          requesterFormIds;
}
