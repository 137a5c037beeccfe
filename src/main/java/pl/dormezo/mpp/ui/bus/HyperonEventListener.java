package pl.dormezo.mpp.ui.bus;

import java.util.EventListener;

import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Listener for events on Event Bus
 *
 */
@FunctionalInterface
public interface HyperonEventListener extends EventListener {
    /**
     * Called synchronously from the firing loop. Calling stopPropagation on the event stops
     * delivery to later listeners.
     */
    void onEvent(Event event);
}
