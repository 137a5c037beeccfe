/*
 * Runs code with a work session bound through SessionManager. If a session is already bound, the
 * code runs under it unchanged. The Doable variants wrap the action as a supplier that returns
 * null. The boolean variants first ask the provider for the session, creating one if requested.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.functional.Doable;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;

@Service
@AllArgsConstructor
public class WorkSessionBinder {

	private final WorkSessionProvider sessionProvider;

	public void executeWithBoundSession(boolean createSessionIfNecessary, Doable action) {
		computeWithBoundSession(createSessionIfNecessary, () -> {
			action.execute();
			return null;
		});
	}

	public void executeWithBoundSession(WorkSession workSession, Doable action) {
		computeWithBoundSession(workSession, () -> {
			action.execute();
			return null;
		});
	}

	public <T> T computeWithBoundSession(boolean createSessionIfNecessary, Supplier<T> compute) {
		if (SessionManager.isBound()) {
			return compute.get();
		}
		// When no session exists and creation is off, null is what gets bound.
		WorkSession workSession = sessionProvider.get(createSessionIfNecessary).orElse(null);
		return computeWithBoundSession(workSession, compute);
	}

	public <T> T computeWithBoundSession(WorkSession workSession, Supplier<T> compute) {
		if (SessionManager.isBound()) {
			return compute.get();
		}

		// The finally block unbinds even if the computation throws, and only bindings made here
		// are undone.
		try {
			SessionManager.bind(workSession);
			return compute.get();
		} finally {
			SessionManager.unbind();
		}
	}
}
