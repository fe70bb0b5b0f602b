package org.welvelix.processes.rest.model;

import lombok.Data;

/** The body of a request sent by the request drawer. */
@Data
public class WorkEntity {

  private String         title;

  private WorkFlowEntity workFlow;

  /** The form values, as a JSON object text. */
  private String         formValues;
}
