package pl.dormezo.mpp.ui.mp.parameter.filter;

import pl.dormezo.mpp.ui.worksession.SessionFilter;

/**
 * Serialized form of a work-session list filter pinned on the dashboard.
 */
public class SessionFilters {

    private SessionFilter sessionFilter;

    public SessionFilter getSessionFilter() {
        return sessionFilter;
    }

    public void setSessionFilter(SessionFilter sessionFilter) {
        this.sessionFilter = sessionFilter;
    }
}
