// Stand-in for the kernel's request life cycle: binds a container to the current thread for a unit of work and
// closes the thread's entity manager at its end.
package org.welvelix.container.component;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

public final class RequestLifeCycle {

  private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    if (ExoContainerContext.getCurrentContainer() == null) {
      ExoContainerContext.setCurrentContainer(container);
    }
    DEPTH.set(DEPTH.get() + 1);
  }

  /** Ends the outermost unit of work of the thread by closing its entity manager. */
  public static void end() {
    int depth = DEPTH.get() - 1;
    DEPTH.set(Math.max(depth, 0));
    EntityManagerService service = depth <= 0 ? ExoContainerContext.getService(EntityManagerService.class) : null;
    if (service != null) {
      service.endRequest();
    }
  }
}
