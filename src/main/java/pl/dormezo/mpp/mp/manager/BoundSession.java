/*
 * Wraps the WorkSession bound to a thread; the wrapped session may be null, in which case active()
 * returns false.
 */
package pl.dormezo.mpp.mp.manager;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

/**
 * Session bound with current thread
 */
public class BoundSession {

    private final WorkSession session;

    public WorkSession session() {
        return session;
    }

    public boolean active() {
        return session != null;
    }

    public BoundSession(WorkSession session) {
        this.session = session;
    }
}
