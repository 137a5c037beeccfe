package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

/**
 * Told when a work session changes.
 */
public interface WorkSessionStateListener {

    void workSessionUpdated(WorkSession workSession);

    default void workSessionForceUpdate() {
    }
}
