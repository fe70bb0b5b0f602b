/*
 * Runs the article validation three times against one in-memory repository and one engine, both
 * held in static fields, so each run sees whatever nodes earlier runs moved. main registers the
 * repository and the configuration in the portal container, creates the folders the configuration
 * names, and then calls validate. Each validate call starts a publication instance and drives it
 * through the four handlers in order: category injection, entering the validation sub-process,
 * validator assignment and reference selection. Only the last handler's failure is caught, and it
 * stops that run before the sub-process is signalled.
 */
package org.welvelix.processes.article;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.jbpm.ExecutionService;
import org.jbpm.model.definition.Definition;
import org.jbpm.model.execution.ProcessInstance;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.CmsConfigurationService;
import org.welvelix.services.jcr.RepositoryService;

/**
 * The README's example, the host's part only: a publications home with categories and two documents in the
 * repository, then the article validation through the engine stand-in, printing what each step did.
 */
public class ArticleValidationExample {

  /**
   * The logger is kept in a static field because java.util.logging holds loggers weakly, so an
   * unreferenced logger could be collected and lose the WARNING level set below.
   */
  private static final Logger          OAK_LOG = Logger.getLogger("org.apache.jackrabbit");

  static {
    OAK_LOG.setLevel(Level.WARNING);
  }

  private static final RepositoryService REPOSITORY = new RepositoryService();

  private static final ExecutionService  ENGINE     = new ExecutionService();

  private static final Definition        VALIDATION = ENGINE.deployDefinition("article-validation", "validate")
                                                            .addTransition("validate", "validated", "end");

  /**
   * Signalling "validate" moves the publication from "choose-category" into "validation", where
   * the sub-process is invoked; "end" is the transition the super-process leaves by once that
   * sub-process ends.
   */
  private static final Definition        PUBLICATION = ENGINE.deployDefinition("article-publication", "choose-category")
                                                             .addTransition("choose-category", "validate", "validation")
                                                             .addTransition("validation", "end", "end");

  public static void main(String[] args) throws Exception {
    PortalContainer container = PortalContainer.getInstance();
    // Both services are registered before any handler runs, the same order the tests use.
    container.registerComponentInstance(RepositoryService.class, REPOSITORY);
    container.registerComponentInstance(CmsConfigurationService.class,
        new CmsConfigurationService(Map.of("cmsPublicationsPath", "/publications", "contentsPath", "/contents")));
    Session session = REPOSITORY.getRepository().login();
    // Each parent comes before its children in this list, because adding a relative path such as
    // "publications/news" needs "publications" to exist already.
    for (String path : List.of("publications", "publications/news", "publications/events", "documents",
        "documents/launch", "documents/report", "contents")) {
      session.getRootNode().addNode(path);
    }
    // The nodes are saved so that sessions opened later, by contents() or by a handler, can see
    // them.
    session.save();
    System.out.println("Repository: " + contents());

    validate("/documents/launch", "exo:article", "..", "mary");
    validate("/documents/launch", "exo:article", "news", "mary");
    validate("/documents/report", "exo:sample", "news", null);
  }

  /**
   * Runs one request from start to end, or until reference selection fails, printing what each
   * handler left behind.
   */
  private static void validate(String nodePath, String documentType, String category, String delegate) throws Exception {
    System.out.println();
    System.out.println("== " + nodePath + " (" + documentType + "), category " + category + ", delegate " + delegate);
    // A HashMap is needed because the third run passes a null delegate, and Map.of rejects null
    // values.
    Map<String, Object> variables = new HashMap<>();
    variables.put("requester", "john");
    variables.put("delegate", delegate);
    variables.put("document-type", documentType);
    variables.put("nodePath", nodePath);
    ProcessInstance publication = ENGINE.startProcessInstance(PUBLICATION.getId(), variables).getProcessInstance();

    ENGINE.execute(publication.getRootToken(), new CategoryInjectorActionHandler());
    // The variables are copied into a TreeMap and cut down to the "category.select-" entries, so
    // they print sorted by name without touching the instance's own map.
    Map<String, Object> selects = new TreeMap<>(publication.getVariables());
    selects.keySet().removeIf(name -> !name.startsWith("category.select-"));
    System.out.println("CategoryInjectorActionHandler: " + selects);

    // The requester's choice, as the host's form would hand it in.
    publication.getVariables().put("category", category);
    ENGINE.signal(publication.getRootToken(), "validate");
    ProcessInstance validation = ENGINE.invoke(publication.getRootToken(), new ValidationProcessInvocationHandler(),
                                               VALIDATION);
    System.out.println("ValidationProcessInvocationHandler: sub-process " + validation.getId() + " ("
        + validation.getDefinition().getName() + ") got " + new TreeMap<>(validation.getVariables()));

    ENGINE.assign(validation.getRootToken(), new ValidatorAssignementHandler());
    System.out.println("ValidatorAssignementHandler: actor " + validation.getRootToken().getActorId());

    // The handler's exception arrives wrapped in a RuntimeException, so the cause is what gets
    // printed.
    try {
      ENGINE.execute(validation.getRootToken(), new ReferenceSelectorActionHandler());
    } catch (RuntimeException e) {
      // The handler hands its failure on: this request goes no further.
      System.out.println("ReferenceSelectorActionHandler: failed, " + e.getCause() + "; repository " + contents());
      // Returning here skips the "validated" signal, which leaves this sub-process unfinished.
      return;
    }
    System.out.println("ReferenceSelectorActionHandler: repository " + contents());

    ENGINE.signal(validation.getRootToken(), "validated");
    System.out.println("Sub-process ended: " + validation.hasEnded() + "; super-process in state "
        + publication.getRootToken().getState() + ", ended: " + publication.hasEnded());
  }

  /** The paths under the documents, the publications home, its category news and the contents, read back from the repository. */
  private static List<String> contents() throws Exception {
    // Each call opens its own session and logs it out, so the listing reflects only saved state.
    // Only direct children are listed, and nodeExists skips a path that isn't there instead of
    // failing on it.
    Session session = REPOSITORY.getRepository().login();
    List<String> paths = new ArrayList<>();
    for (String path : List.of("/documents", "/publications", "/publications/news", "/contents")) {
      if (session.nodeExists(path)) {
        paths.add(path);
        for (NodeIterator children = session.getNode(path).getNodes(); children.hasNext();) {
          paths.add(children.nextNode().getPath());
        }
      }
    }
    session.logout();
    return paths;
  }
}
