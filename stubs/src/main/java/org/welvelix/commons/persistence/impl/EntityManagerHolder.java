// Stand-in for the platform's holder of the current thread's entity manager.
package org.welvelix.commons.persistence.impl;

import org.welvelix.container.ExoContainerContext;

import jakarta.persistence.EntityManager;

public class EntityManagerHolder {

  private EntityManagerHolder() {
  }

  /** The current thread's entity manager, from the container's EntityManagerService. */
  public static EntityManager get() {
    return ExoContainerContext.getService(EntityManagerService.class).getEntityManager();
  }
}
