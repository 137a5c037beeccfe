/*
 * Application-wide event bus whose listener list, under Spring's default singleton scope, is
 * shared by every UI, unlike the UI-scoped EventBus. It keeps no history.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Global Event Bus
 *
 */
@Component
public class EventBusGlobal {

    private static final Logger log = LoggerFactory.getLogger(EventBusGlobal.class);

    /**
     * Iteration runs over a snapshot of this list, so registrations made during dispatch take
     * effect from the next event.
     */
    private Collection<HyperonEventListener> listeners = new CopyOnWriteArrayList<>();

    public void register(HyperonEventListener listener) {
        this.listeners.add(listener);
        log.debug("Listener registered {}, (total: {})", listener, listeners.size());
    }

    public void fireEvent(Event event) {
        log.trace("Firing {}", event);

        for (HyperonEventListener listener : this.listeners) {
            listener.onEvent(event);

            // A listener that stops propagation keeps every later-registered listener from
            // receiving the event.
            if (event.shouldStopPropagation()) {
                log.info("Stopping propagation of event {}", event);
                break;
            }
        }
    }

    public void unregister(HyperonEventListener listener) {
        listeners.remove(listener);
        log.debug("Listener unregistered {}, (total: {})", listener, listeners.size());
    }
}
