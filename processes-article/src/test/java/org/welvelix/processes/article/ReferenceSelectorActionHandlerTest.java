/*
 * Checks where the reference selector moves /documents/launch. As an "exo:article" it goes under
 * its category, /publications/news; as any other type it goes under the contents path, /contents.
 * Both tests share the validate helper, which builds the repository, runs the handler and returns
 * the test's own session.
 */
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
  void anArticleMovesIntoItsCategory() throws Exception {
    SessionRecordingRepositoryService repositoryService = new SessionRecordingRepositoryService();
    // Only this test checks the session's logout; the login inside the helper is session 0, so the
    // handler's session is index 1.
    Session session = validate(repositoryService, "exo:article");

    assertTrue(session.nodeExists("/publications/news/launch"));
    assertFalse(session.nodeExists("/documents/launch"));
    // The handler's own session, the second one opened, is logged out.
    assertFalse(repositoryService.sessions.get(1).isLive());
  }

  @Test
  void anotherDocumentMovesIntoTheContents() throws Exception {
    Session session = validate(new SessionRecordingRepositoryService(), "exo:sample");

    assertTrue(session.nodeExists("/contents/launch"));
    assertFalse(session.nodeExists("/documents/launch"));
  }

  /** Runs the handler on /documents/launch, of that type and category "news", which exists as /contents does. */
  private static Session validate(RepositoryService repositoryService, String documentType) throws Exception {
    // Each call registers a new repository service on the shared container, so the two tests build
    // their nodes in separate repositories.
    PortalContainer.getInstance().registerComponentInstance(RepositoryService.class, repositoryService);
    PortalContainer.getInstance().registerComponentInstance(CmsConfigurationService.class,
        new CmsConfigurationService(Map.of("cmsPublicationsPath", "/publications", "contentsPath", "/contents")));
    Session session = repositoryService.getRepository().login();
    session.getRootNode().addNode("publications").addNode("news");
    session.getRootNode().addNode("contents");
    session.getRootNode().addNode("documents").addNode("launch");
    session.save();
    ExecutionService engine = new ExecutionService();
    Long definitionId = engine.deployDefinition("validation", "validate").getId();
    // The variables hold the three values the handler reads: the node to move, its type and its
    // category.
    ProcessInstance instance = engine.startProcessInstance(definitionId, Map.of("nodePath", "/documents/launch",
        "document-type", documentType, "category", "news")).getProcessInstance();

    engine.execute(instance.getRootToken(), new ReferenceSelectorActionHandler());

    // Refreshing without keeping pending changes reloads this session, so it sees the move the
    // handler saved through its own session.
    session.refresh(false);
    return session;
  }
}
