/*
 * Moves the repository node at the "nodePath" process variable and saves the move. Documents of
 * type "exo:article" go into the folder named by the "category" variable under the publications
 * path. All other types go directly under the contents path. The node keeps its own name in both
 * cases.
 */
package org.welvelix.processes.article;

import javax.jcr.Node;
import javax.jcr.Session;

import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.CmsConfigurationService;
import org.welvelix.services.jcr.RepositoryService;
import org.jbpm.delegation.ActionHandler;
import org.jbpm.delegation.ExecutionContext;

public class ReferenceSelectorActionHandler implements ActionHandler {
  public void execute(ExecutionContext context) {
    String nodePath = (String)context.getVariable("nodePath");
    String category = (String)context.getVariable("category");
    PortalContainer container = PortalContainer.getInstance();
    CmsConfigurationService confService = container.getComponentInstanceOfType(CmsConfigurationService.class);
    RepositoryService repService = container.getComponentInstanceOfType(RepositoryService.class);
    Session session = null;
    try{
      session = repService.getRepository().login();
      Node node2ref = (Node) session.getItem(nodePath);
      String documentType = (String)context.getVariable("document-type");
      if("exo:article".equals(documentType)){
        // The category must be one non-empty path segment: no slash, and neither "." nor "..".
        // This keeps the target directly under the publications path.
        if(!isSingleName(category)){
          throw new IllegalArgumentException("Invalid category: " + category);
        }
        // For example, category "news" moves the node into the publications path plus "/news".
        session.move(node2ref.getPath(),confService.getJcrPath("cmsPublicationsPath")+"/"+category+"/"+node2ref.getName());
      }else{
        // Other document types are moved into the contents path.
        session.move(node2ref.getPath(),confService.getJcrPath("contentsPath")+"/"+node2ref.getName());
      }
      // The move is only pending in the session until saved; logging out first would discard it.
      session.save();
    }catch(Exception e){
      throw new RuntimeException(e);
    }finally{
      if(session != null){
        session.logout();
      }
    }
  }

  /**
   * Returns false for null, empty, any value containing '/', and the relative names "." and "..".
   */
  private static boolean isSingleName(String name) {
    return name != null && name.length() > 0 && name.indexOf('/') < 0
        && !".".equals(name) && !"..".equals(name);
  }
}
