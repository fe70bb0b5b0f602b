package org.welvelix.processes.article;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.jcr.Session;

import org.jbpm.ExecutionService;
import org.jbpm.model.execution.ProcessInstance;
import org.junit.jupiter.api.Test;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.CmsConfigurationService;
import org.welvelix.services.jcr.RepositoryService;

class ReferenceSelectorActionHandlerTest {

  @Test
  void anArticleMovesToItsCategory() throws Exception {
    RepositoryService repositoryService = new RepositoryService();
    PortalContainer.getInstance().registerComponentInstance(RepositoryService.class, repositoryService);
    PortalContainer.getInstance().registerComponentInstance(CmsConfigurationService.class,
        new CmsConfigurationService(Map.of("cmsPublicationsPath", "/publications", "contentsPath", "/contents")));
    Session session = repositoryService.getRepository().login();
    session.getRootNode().addNode("publications");
    session.getRootNode().addNode("documents").addNode("launch");
    session.save();
    ExecutionService engine = new ExecutionService();
    Long definitionId = engine.deployDefinition("validation", "validate").getId();
    ProcessInstance instance = engine.startProcessInstance(definitionId, Map.of("nodePath", "/documents/launch",
        "document-type", "exo:article", "category", "news")).getProcessInstance();

    engine.execute(instance.getRootToken(), new ReferenceSelectorActionHandler());

    session.refresh(false);
    assertTrue(session.nodeExists("/publications/news"));
    assertFalse(session.nodeExists("/documents/launch"));
  }
}
