/*
 * Detaches regions from parameters as a background process shown in a progress window. runProcess
 * asks the presenter to do the detaching, passing the progress listener, and stores how many
 * parameters were detached. postProcess reads that count, marks the window successful only if it
 * is above zero, closes the window while holding the Vaadin session lock, and then refreshes the
 * work session.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

class DetachRegionProcess extends AbstractProcess {

    private final ParameterListView view;
    private final ParameterListPresenter presenter;
    private final ProcessProgressWindow window;
    /**
     * Written by runProcess and read by postProcess; it stays 0 if runProcess never assigned it,
     * which makes the result a failure.
     */
    private int howMany;

    DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow,
                        SecurityContext sc,
                        UI ui,
                        ParameterListPresenter presenter,
                        ParameterListView view) {

        super(regionDetachProgressWindow, sc, ui);
        this.window = regionDetachProgressWindow;
        this.presenter = presenter;
        this.view = view;
    }

    /**
     * Nothing needs preparing before detaching, so this step is left empty.
     */
    @Override
    protected void preProcess() {

    }

    @Override
    protected void runProcess(ProcessProgressListener listener) {
        this.howMany = presenter.detachRegion(listener);
    }

    @Override
    protected void postProcess() {
        window.setResult(howMany > 0); //sukces, jeżeli oddzielono conajmniej jeden parametr

        VaadinSession session = view.getVaadinSession();
        // The window is closed while holding the session lock, and the unlock sits in finally so a
        // failing close still releases the lock.
        session.getLockInstance().lock();
        try {
            window.close();
        } finally {
            session.getLockInstance().unlock();
            // Runs after the lock has been released and runs even if close throws.
            presenter.refreshWorkSession();
        }

    }
}
