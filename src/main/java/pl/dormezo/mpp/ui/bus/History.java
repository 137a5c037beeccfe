/*
 * Back-navigation history for one UI event bus, holding up to 30 SHOW events with the newest at
 * the head. Only the local-bus processRecent hook stores anything, and it skips a tree-node entry
 * whose path equals the head's. fireBack either re-fires the head, or drops it and restores the
 * entry below, using that entry's back action when it has one.
 */
package pl.dormezo.mpp.ui.bus;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.actions.NavigationAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class History extends AbstractRecentHistory {

    private static final Logger log = LoggerFactory.getLogger(History.class);

    /**
     * Cap on stored entries; older ones are dropped from the tail.
     */
    static final int HISTORY_MAX = 30;

    @Override
    protected void processRecentBefore(Event event, EventBusGlobal bus, ShowEventParameters params) {
    }

    @Override
    protected void processRecent(Event event, EventBusGlobal bus, ShowEventParameters params) {
    }

    @Override
    protected void processRecent(Event event, EventBus bus, ShowEventParameters params) {

        if (params.getNode() != null) {
            // Entries with a tree node are restored through a DomainTreeAction instead of by
            // replaying the event, see fireBack.
            params.setBackAction(new DomainTreeAction(bus, params.getNode()));

            //if last was the same, do not add this too
            Event last = elements.peek();

            if ((last != null) && (((ShowEventParameters) last.getParameter()).getNode() != null) &&
                    TreeNode.equalPath(((ShowEventParameters) last.getParameter()).getNode(), params.getNode())) {
                // the same last URI - ignore
                return;
            }
        }
        // Example: with 30 entries, pushing a new one makes 31, and the oldest entry at the tail
        // is removed.
        elements.push(Event.newHistoryShow(params));

        while (elements.size() > HISTORY_MAX) {
            elements.removeLast();
        }
    }

    @Override
    public void pop() {
        elements.pop();
    }

    void fireBack(EventBus bus, boolean skip) {
        // Without skipping, the current page (the head) is shown again and the history is
        // unchanged.
        if ( !skip) {
            Event eventSkipped = elements.peek();
            Event runEvent = eventSkipped;
            log.info("Fire back EVENT {} from active {}, still in history {}", runEvent.getParameter(),
                    eventSkipped.getParameter(), elements.size());
            bus.fireToListeners(runEvent);
            return;
        }

        // Example: with [C, B, A] and C at the head, C is removed and B is shown, leaving [B, A].
        // Callers need at least two entries, as isBackNavigation reports, since peek returns null
        // on an empty deque.
        Event eventSkipped = elements.pop();
        Event runEvent = elements.peek();
        NavigationAction backAction = ((ShowEventParameters) runEvent.getParameter()).getBackAction();
        if (backAction == null) {
            log.info("Fire back EVENT {} from active {}, still in history {}", runEvent.getParameter(),
                    eventSkipped.getParameter(), elements.size());
            bus.fireToListeners(runEvent);
        } else {
            log.info("Fire back ACTION {} from active {}, still in history {}", backAction.toString(),
                    eventSkipped.getParameter(), elements.size());
            backAction.process();
        }
    }

    public boolean isBackNavigation() {
        return elements.size() >= 2;
    }

    @Override
    protected void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters) {
        ShowEventParameters lastEventParameters = (ShowEventParameters) elements.peek().getParameter();

        if ((currentEventParameters == null) || (lastEventParameters == null)) {
            return;
        }

        // Reopening the same element in the same presenter, matched by OpenElementDto title,
        // replaces the head instead of stacking a second entry; the casts in isSameElement rely on
        // both parameters carrying open-element information.
        if (lastEventParameters.hasOpenElementExtraInformation() &&
                currentEventParameters.hasOpenElementExtraInformation() &&
                isSameElement(currentEventParameters, lastEventParameters)) {
            elements.pop();
        }
    }

    private boolean isSameElement(ShowEventParameters sep1, ShowEventParameters sep2) {
        return isSamePresenterClass(sep1.getPresenterClass(), sep2.getPresenterClass()) &&
                isSameElementName((OpenElementDto) sep1.getOther(), (OpenElementDto) sep2.getOther());
    }

    private boolean isSamePresenterClass(Class presenter1, Class presenter2) {
        return (presenter1 != null) && presenter1.equals(presenter2);
    }

    private boolean isSameElementName(OpenElementDto oed1, OpenElementDto oed2) {
        return StringUtils.equals(oed1.getTitle(), oed2.getTitle());
    }

}
