// Stand-in for the platform's listener service: broadcasts an event to the listeners registered under its name.
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class ListenerService {

  private static final Log                        LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  /** Registers the listener under its name, the event name it is declared with. */
  public void addListener(Listener<?, ?> listener) {
    listeners.computeIfAbsent(listener.getName(), name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** Runs each listener of that event name in its registration order; a listener's failure is logged. */
  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String name, S source, D data) throws Exception {
    Event<S, D> event = new Event<>(name, source, data);
    for (Listener<?, ?> listener : listeners.getOrDefault(name, List.of())) {
      try {
        ((Listener<S, D>) listener).onEvent(event);
      } catch (Exception e) {
        LOG.error("Listener {} of event {} failed", listener.getClass().getName(), name, e);
      }
    }
  }
}
