/*
 * Static helpers over lists of WorkSessionAction: extracting object ids, and filtering actions by
 * type.
 */
package pl.dormezo.mpp.mp.service.worksession.action;

import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;

public final class WorkSessionActionUtils {
	/**
	 * Keeps the input order and any duplicate ids.
	 */
	public static List<Integer> getObjectIds(List<WorkSessionAction> workSessionActions) {
		return workSessionActions.stream()
				.map(WorkSessionAction::getObjectId)
				.collect(Collectors.toList());
	}

	/**
	 * The enum type is compared by identity, so a null type matches only actions whose type is
	 * null.
	 */
	public static List<WorkSessionAction> getByType(List<WorkSessionAction> actions, WorkSessionActionType type) {
		return actions.stream()
				.filter(action -> action.getType() == type)
				.collect(Collectors.toList());
	}
}
