package org.welvelix.processes.article;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Repository;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;

/** The repository service whose repository keeps each session it opens, in order, to tell which are still live. */
class SessionRecordingRepositoryService extends RepositoryService {

  final List<Session> sessions = new ArrayList<>();

  @Override
  public Repository getRepository() {
    Repository repository = super.getRepository();
    return (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(), new Class<?>[] { Repository.class },
        (proxy, method, args) -> {
          Object result = method.invoke(repository, args);
          if (result instanceof Session session) {
            sessions.add(session);
          }
          return result;
        });
  }
}
