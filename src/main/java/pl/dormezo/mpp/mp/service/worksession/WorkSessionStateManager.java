/*
 * Keeps a registry of session state listeners that any thread may change. Each trigger passes the
 * session DTO to every registered listener.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

@Component
public class WorkSessionStateManager {
	private static final Logger log = LoggerFactory.getLogger(WorkSessionStateManager.class);

	/**
	 * Because this is a set, a listener registered twice is notified once. All access is also
	 * guarded by synchronized blocks on the set itself.
	 */
	private final Collection<WorkSessionStateListener> stateListeners  = Collections.synchronizedSet(new HashSet<>());

	public void registerStateListener(WorkSessionStateListener listener) {
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}
	}

	public void unregisterStateListener(WorkSessionStateListener listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}

	void triggerSessionUpdateAction(WorkSession workSession) {
		log.debug("triggering update action for sid:{}",workSession.getId());
		Collection<WorkSessionStateListener> snapshot;
		synchronized (stateListeners) {
			// Iterating a copy lets listeners register or unregister during notification, and the
			// listeners are called outside the lock.
			snapshot = new HashSet<>(stateListeners);
		}
		for(WorkSessionStateListener listener : snapshot) {
			listener.workSessionUpdated(workSession);
		}
	}
}
