/*
 * Creates a publications home with the categories "news" and "events", runs the category injector
 * on a bare process instance, and checks that each category became a numbered select variable. It
 * also checks that the handler logs out the session it opened.
 */
package org.welvelix.processes.article;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.jbpm.ExecutionService;
import org.jbpm.model.execution.ProcessInstance;
import org.junit.jupiter.api.Test;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.CmsConfigurationService;
import org.welvelix.services.jcr.RepositoryService;

class CategoryInjectorActionHandlerTest {

  @Test
  void eachCategoryBecomesASelectVariable() throws Exception {
    SessionRecordingRepositoryService repositoryService = new SessionRecordingRepositoryService();
    PortalContainer.getInstance().registerComponentInstance(RepositoryService.class, repositoryService);
    PortalContainer.getInstance().registerComponentInstance(CmsConfigurationService.class,
        new CmsConfigurationService(Map.of("cmsPublicationsPath", "/publications")));
    Session session = repositoryService.getRepository().login();
    Node publications = session.getRootNode().addNode("publications");
    publications.addNode("news");
    publications.addNode("events");
    session.save();
    ExecutionService engine = new ExecutionService();
    // The definition has a start state only, because the handler runs without any signal.
    Long definitionId = engine.deployDefinition("publication", "start").getId();
    ProcessInstance instance = engine.startProcessInstance(definitionId, new HashMap<>()).getProcessInstance();

    engine.execute(instance.getRootToken(), new CategoryInjectorActionHandler());

    assertEquals(Map.of("category.select-0", "news", "category.select-1", "events"), instance.getVariables());
    // The handler's own session, the second one opened, is logged out.
    assertFalse(repositoryService.sessions.get(1).isLive());
  }
}
