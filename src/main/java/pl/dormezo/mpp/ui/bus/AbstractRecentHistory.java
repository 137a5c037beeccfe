/*
 * Shared gate for navigation histories, which are kept as a deque of SHOW events with the newest
 * at the head. addTo filters each event and hands a back-copy of its parameters to the subclass
 * hooks, and the subclasses decide what is stored.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;

public abstract class AbstractRecentHistory {

    protected Deque<Event> elements = new LinkedBlockingDeque<>();

    void addTo(Event event, EventBus bus, EventBusGlobal globalBus) {
        if (event.getType() != Event.Type.SHOW || !(event.getParameter() instanceof ShowEventParameters)) {
            return;
        }
        ShowEventParameters eventParameters = (ShowEventParameters) event.getParameter();
        // Duplicate removal runs before the filters below, so it happens even for events that are
        // then not recorded; subclass implementations can rely on the deque being non-empty here.
        if ( !elements.isEmpty()) {
            removeDuplicatedElementsFromHistory(eventParameters);
        }
        ShowEventParameters params = eventParameters.copyToBack();
        // Events replayed by back navigation go only to processRecentBefore, never to
        // processRecent.
        if (eventParameters.isFireFromBack()) {
            processRecentBefore(event, globalBus, params);
            return;
        }

        if ((params.getPresenterClass() != null) && params.getPresenterClass().isAnnotationPresent(SkipBack.class)) {
            return;
        }

        if ((params.getNode() == null) && DomainCollectionPresenter.class.equals(params.getPresenterClass())) {
            return;
        }

        // The global bus hook runs before the per-UI one.
        processRecent(event, globalBus, params);
        processRecent(event, bus, params);
    }

    protected abstract void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters);

    protected abstract void processRecentBefore(Event event, EventBusGlobal globalBus,
            ShowEventParameters params);

    protected abstract void processRecent(Event event, EventBusGlobal globalBus, ShowEventParameters params);

    protected abstract void processRecent(Event event, EventBus bus, ShowEventParameters params);

    public void pop() {
        // Popping an empty history does nothing here.
        if (elements.isEmpty()) {
            return;
        }
        elements.pop();
    }

    protected int howManyHistory() {
        return elements.size();
    }

}
