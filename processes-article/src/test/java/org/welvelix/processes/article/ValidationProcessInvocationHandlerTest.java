/*
 * Invokes a validation sub-process from the "validation" state of a publication instance. It
 * checks that the sub-process received exactly the five request variables, excluding
 * "category.select-0", and that it runs the given definition. It also checks that ending the
 * sub-process through "done" ends the publication too, through its "end" transition.
 */
package org.welvelix.processes.article;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.jbpm.ExecutionService;
import org.jbpm.model.definition.Definition;
import org.jbpm.model.execution.ProcessInstance;
import org.junit.jupiter.api.Test;

class ValidationProcessInvocationHandlerTest {

  @Test
  void theSubProcessGetsTheFiveVariablesAndTheSuperLeavesByEnd() throws Exception {
    ExecutionService engine = new ExecutionService();
    Definition validation = engine.deployDefinition("validation", "validate").addTransition("validate", "done", "end");
    // The publication starts directly in "validation", so the invocation happens without any
    // earlier signal.
    Definition publication = engine.deployDefinition("publication", "validation").addTransition("validation", "end", "end");
    ProcessInstance instance = engine.startProcessInstance(publication.getId(), Map.of("requester", "john",
        "delegate", "mary", "document-type", "exo:article", "nodePath", "/documents/launch", "category", "news",
        "category.select-0", "news")).getProcessInstance();

    ProcessInstance subProcess = engine.invoke(instance.getRootToken(), new ValidationProcessInvocationHandler(), validation);
    // Signalling "done" takes the sub-process to "end", which is what lets the super-process
    // finish.
    engine.signal(subProcess.getRootToken(), "done");

    assertEquals(Map.of("requester", "john", "delegate", "mary", "document-type", "exo:article",
        "nodePath", "/documents/launch", "category", "news"), subProcess.getVariables());
    assertEquals(validation, subProcess.getDefinition());
    assertTrue(instance.hasEnded());
  }
}
