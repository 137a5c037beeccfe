/*
 * Records recently shown views in a bounded list held by the base class and announces each
 * addition. processRecent for a global bus stores a show event only when its presenter class has
 * @Recent and its "other" object is non-null. That check first removes an older entry with the
 * same type, presenter and OpenElementDto element name, so a reopened element moves to the head
 * instead of appearing twice. Each push is followed by a NEW_RECENT event and a trim to MAX, and
 * getRecent reads the newest entries back.
 */
package pl.dormezo.mpp.ui.bus;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public class RecentHistory extends AbstractRecentHistory {

	public final static int MAX = 10;

	@Override
	protected void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters) {

	}

	@Override
	protected void processRecentBefore(Event event, EventBusGlobal bus, ShowEventParameters params) {
		processRecent(event, bus, params);
	}

	@Override
	protected void processRecent(Event event, EventBus bus, ShowEventParameters params) {
		// do nothing for ordinary eventBus
	}

	@Override
	protected void processRecent(Event event, EventBusGlobal bus, ShowEventParameters params) {
		// isRecent may remove an older duplicate as a side effect, so it must run before the push
		// or the new entry could be the one matched.
		if (isRecent(params, event.getType())) {
			elements.push(Event.newRecentShow(params));
			bus.fireEvent(Event.newRecent());
			// Max number of elements cached for one user
			while (elements.size() > MAX) {
				// With MAX at 10, the eleventh push drops the tail entry, the oldest one.
				elements.removeLast();
			}

		}
	}

	private boolean isRecent(ShowEventParameters params, Event.Type type) {
		return (params.getPresenterClass() != null && params.getPresenterClass().isAnnotationPresent(Recent.class))
				&& isValid(params, type);
	}

	private boolean isValid(ShowEventParameters params, Event.Type type) {
		// if we have no other object for recent it cannot be verified - so ignore such event
		if (params.getOther() == null) {
			return false;
		}
		Object newObject = params.getOther();
		Class newPresenter = params.getPresenterClass();
		Event toRemove = null;

		for (Event rec : elements) {
			if (rec.getType() != type) {
				continue;
			}
			Object recObject = ((ShowEventParameters) rec.getParameter()).getOther();
			Class recPresenter = ((ShowEventParameters) rec.getParameter()).getPresenterClass();
			// Values of other that are not OpenElementDto never match, so entries for them are not
			// deduplicated.
			if (recPresenter.equals(newPresenter)
					&& ((recObject instanceof OpenElementDto && newObject instanceof OpenElementDto))
					&& StringUtils.equals(((OpenElementDto) recObject).getSelectedElementName(), ((OpenElementDto) newObject).getSelectedElementName())) {
				toRemove = rec;
				break;
			}
		}
		if (toRemove != null) {
			elements.remove(toRemove);
		}
		return true;
	}

	List<Event> getRecent(int howMany) {
		List<Event> result = new ArrayList<>();
		if (elements.isEmpty()) {
			return result;
		}

		// Index starts at 1 and is raised after each add, so howMany 3 adds three entries and
		// breaks, while howMany 0 still returns one.
		int index = 1;
		for (Event aRecent : elements) {
			result.add(aRecent);
			if (++index > howMany) {
				break;
			}
		}
		// Reversed so the most recently pushed entry comes last.
		return Lists.reverse(result);
	}

}
