/*
 * Shows the number of elements in the open work session as an HTML caption and toggles the
 * "ws-active" style. The style is changed as a side effect of computing the caption. Clicking the
 * area refreshes the caption and, if the presenter has a session, opens the session element list
 * for it.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.worksession.elements.WorkSessionElementListPresenter;

class WorkSessionInfo extends CssLayout {

    private static final long serialVersionUID = -2697019766191813407L;

    private static final String WS_ACTIVE_STYLE = "ws-active";

    private transient MainPresenter presenter;
    /**
     * Used only for the first caption; later captions read the presenter's current session.
     */
    private transient WorkSession workSession;

    private Label info;

    WorkSessionInfo(final MainPresenter presenterIn, final WorkSession workSessionIn) {
        this.presenter   = presenterIn;
        this.workSession = workSessionIn;
        init();
    }

    public void reload(){
        // Passing false makes the count come from the presenter's current session.
        info.setValue(getSessionCaption(false));
    }

    private void init(){
        setStyleName("session");

        // The listener is on the whole layout, so a click anywhere in the area opens the session.
        addLayoutClickListener(event -> displaySession());

        String caption = getSessionCaption(true);
        info = new Label(caption, ContentMode.HTML);
        info.setSizeFull();
        addComponent(info);
    }


    private void displaySession() {
        WorkSession ws = presenter.getWorkSession();
        // Reloading first keeps the count and style current before any navigation.
        reload();
        if(ws != null) {
            showSessionView(ws);
        } else {
            removeStyleName(WS_ACTIVE_STYLE);
        }
    }

    /**
     * When no session is open the count stays 0, so the message is formatted with 0 and the active
     * style is removed.
     */
    private String getSessionCaption(final boolean init) {
        long count = 0;
        if(presenter.isWorkSessionOpen()) {
            WorkSession ws = init ? workSession : presenter.getWorkSession();
            count = ws.getElements().size();
            addStyleName(WS_ACTIVE_STYLE);
        } else {
            removeStyleName(WS_ACTIVE_STYLE);
        }
        return Messages.message("workSession.header.session", count);
    }

    private void showSessionView(final WorkSession workSessionIn) {
        presenter.showView(WorkSessionElementListPresenter.class, workSessionIn);
    }
}
