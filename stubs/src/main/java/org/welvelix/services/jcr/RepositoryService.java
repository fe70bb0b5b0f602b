// Stand-in for the platform's JCR repository service: one in-memory Oak repository.
package org.welvelix.services.jcr;

import javax.jcr.Repository;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.spi.security.OpenSecurityProvider;

public class RepositoryService {

  private final Repository repository = new Jcr(new Oak()).with(new OpenSecurityProvider()).createRepository();

  public Repository getRepository() {
    return repository;
  }
}
