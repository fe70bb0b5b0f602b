// Stand-in for the kernel's static holder of the current container.
package org.welvelix.container;

public final class ExoContainerContext {

  private static volatile ExoContainer currentContainer;

  private ExoContainerContext() {
  }

  public static ExoContainer getCurrentContainer() {
    return currentContainer;
  }

  public static void setCurrentContainer(ExoContainer container) {
    currentContainer = container;
  }

  public static <T> T getService(Class<T> type) {
    ExoContainer container = currentContainer;
    return container == null ? null : container.getComponentInstanceOfType(type);
  }
}
