/*
 * Per-UI event bus that records SHOW events in two histories before dispatching each event to its
 * listeners in registration order. One history comes from RecentProvider, and the other is this
 * bus's own History used for back navigation. Both are also given the application-wide
 * EventBusGlobal.
 */
package pl.dormezo.mpp.ui.bus;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.ui.bus.event.Event;

@UIScope
@SpringComponent
public class EventBus {

    private static final Logger log = LoggerFactory.getLogger(EventBus.class);

    private final RecentProvider historyProvider;

    private final EventBusGlobal eventBusGlobal;

    private History history;

    private Collection<HyperonEventListener> listeners;

    @Autowired
    public EventBus(RecentProvider historyProvider, EventBusGlobal eventBusGlobal) {
        this.historyProvider = historyProvider;
        this.eventBusGlobal = eventBusGlobal;
        this.history = new History();
        // Copy-on-write list: listeners added or removed while an event is dispatched do not
        // change the running loop.
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void register(HyperonEventListener listener) {
        log.debug("Registering listener {}", listener);
        this.listeners.add(listener);
    }

    public void fireEvent(Event event) {
        // History is recorded before listeners run, so a listener already finds the current event
        // in both histories.
        historyProvider.getRecent().addTo(event, this, eventBusGlobal);
        history.addTo(event, this, eventBusGlobal);
        this.fireToListeners(event);
    }

    /**
     * Package-private so History can replay a stored event to listeners without recording it
     * again.
     */
    void fireToListeners(Event event) {
        log.debug("Firing {}", event);
        for (HyperonEventListener listener : this.listeners) {
            listener.onEvent(event);

            // Checked after each listener: a listener that stops the event keeps all listeners
            // registered after it from seeing it.
            if (event.shouldStopPropagation()) {
                log.info("Stopping propagation of event {}", event);
                break;
            }
        }
    }

    public void fireBack() {
        history.fireBack(this, true);
    }

    public void fireBackNoSkip() {
        history.fireBack(this, false);
    }

    public void addToHistory(Event event) {
        history.addTo(event, this, eventBusGlobal);
        historyProvider.getRecent().addTo(event, this, eventBusGlobal);
    }

    public boolean isBackNavigation() {
        return history.isBackNavigation();
    }

    public void unregister(HyperonEventListener listener) {
        log.debug("Unregistering listener {}", listener);
        listeners.remove(listener);
    }

    /**
     * Only the RecentProvider history is popped; the back-navigation History is untouched.
     */
    public void removeLastHistory() {
        historyProvider.getRecent().pop();
    }

    public List<Event> getRecent(int howMany) {
        return historyProvider.getRecent().getRecent(howMany);
    }
}
