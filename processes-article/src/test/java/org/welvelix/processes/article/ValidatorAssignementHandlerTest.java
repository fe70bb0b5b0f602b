/*
 * Checks that the validator is the "delegate" variable when it holds a name, and the
 * "member:/company/direction" group when it is empty.
 */
package org.welvelix.processes.article;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.jbpm.delegation.AssignmentContext;
import org.junit.jupiter.api.Test;

class ValidatorAssignementHandlerTest {

  @Test
  void theDelegateElseTheDirection() {
    AssignmentContext context = mock(AssignmentContext.class);
    ValidatorAssignementHandler handler = new ValidatorAssignementHandler();

    when(context.getVariable("delegate")).thenReturn("mary");
    assertEquals("mary", handler.selectActor(context));
    // Stubbing the same call a second time replaces the first answer, so one mock covers both
    // cases.
    when(context.getVariable("delegate")).thenReturn("");
    assertEquals("member:/company/direction", handler.selectActor(context));
  }
}
