/*
 * Opens a repository session, lists the child nodes of the configured publications path and stores
 * each child's name as a string process variable. The variables are numbered from zero in
 * iteration order, so they can be offered as category choices. The session is logged out in the
 * finally block whether or not the loop completes.
 */
package org.welvelix.processes.article;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.CmsConfigurationService;
import org.welvelix.services.jcr.RepositoryService;
import org.jbpm.delegation.ActionHandler;
import org.jbpm.delegation.ExecutionContext;
import org.jbpm.model.definition.DefaultType;

public class CategoryInjectorActionHandler implements ActionHandler {

  public void execute(ExecutionContext context) {
    PortalContainer container = PortalContainer.getInstance();
    CmsConfigurationService confService = container.getComponentInstanceOfType(CmsConfigurationService.class);
    RepositoryService repService = container.getComponentInstanceOfType(RepositoryService.class);
    Session session = null;
    try{
      session = repService.getRepository().login();
      Node publicationHome = (Node)session.getItem(confService.getJcrPath("cmsPublicationsPath"));
      NodeIterator iterator = publicationHome.getNodes();
      int i = 0;
      while(iterator.hasNext()){
        Node node = iterator.nextNode();
        // Each variable is created on the current token before its value is set. For example,
        // three children yield category.select-0, category.select-1 and category.select-2.
        context.createVariable("category.select-"+i, context.getToken(), DefaultType.STRING);
        context.setVariable("category.select-"+i,node.getName());
        i++;
      }
    }catch(Exception e){
      // A failure is handed to the engine; the variables set before it remain.
      throw new RuntimeException(e);
    }finally{
      // The session stays null if login throws, so only a session that was actually opened is
      // logged out.
      if(session != null){
        session.logout();
      }
    }
  }

}
