// Stand-in for the platform's listener: a plugin of the ListenerService, registered under the event name it is
// declared with.
package org.welvelix.services.listener;

public abstract class Listener<S, D> {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public abstract void onEvent(Event<S, D> event) throws Exception;
}
