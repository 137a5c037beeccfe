/*
 * Runs a job on a worker thread and forwards its progress to a ProcessHandler. The anonymous
 * listener stores head and subheading totals when they are set, then pairs them with each later
 * position update. An exception from any step goes to handleException. The finally block then runs
 * on every path: it resets the security context, logs the elapsed seconds, turns off polling and
 * calls clearAfterFinishedProcess.
 */
package pl.dormezo.hyperon.ui.component.dialog;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Runs on a worker thread. It installs the caller's session, UI and security context, then runs
 * preProcess, runProcess and postProcess in that order, passing progress to the handler.
 */
public abstract class AbstractProcess implements Runnable {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private ProcessHandler processHandler;
    private final UI ui;
    private SecurityContext sc;
    /**
     * Totals are kept because progress calls carry only the current position; the handler always
     * receives current and total together.
     */
    private int headTotal;
    private int subheadingTotal;

    public AbstractProcess(ProcessHandler processHandler,
                           SecurityContext sc,
                           UI ui) {
        this.processHandler = processHandler;
        this.sc = sc;
        this.ui = ui;
    }

    @Override
    public void run() {
        // The session and UI are set before any step, so the steps can call
        // VaadinSession.getCurrent() and UI.getCurrent() on this thread.
        VaadinSession.setCurrent(ui.getSession());
        UI.setCurrent(ui);
        SecurityHelper.setSecurityContext(sc);

        StopWatch watch = new StopWatch();
        watch.start();
        try {
            preProcess();

            runProcess(new ProcessProgressListener() {

                @Override
                public void setSubheadingTotal(int total) {
                    // The total is stored before it is forwarded, so later processSubheading calls
                    // send it. If a position arrives before any total is set, the handler gets 0
                    // as the total.
                    subheadingTotal = total;
                    processHandler.setSubheadingTotal(total);
                }

                @Override
                public void setHeadTotal(int total) {
                    headTotal = total;
                    processHandler.setHeadTotal(total);
                }

                @Override
                public void processSubheading(int current, String message) {
                    processHandler.processSubheading(current, subheadingTotal, message);
                }

                @Override
                public void processIsFinished(String message) {
                    // This only notifies the handler and does not end run, so runProcess keeps
                    // going and postProcess still follows.
                    processHandler.finishProcess(message);
                }

                @Override
                public void processHeadPosition(int current, String message) {
                    processHandler.processHead(current, headTotal, message);
                }
            });

            // Skipped if runProcess throws; handleException receives the error instead.
            postProcess();
        } catch (Exception e) {
            log.error("progress process error", e);
            // handleException runs before the finally block, so the handler gets the error before
            // clearAfterFinishedProcess.
            processHandler.handleException(e);
            return;
        } finally {
            SecurityHelper.resetSecurityContext();
            watch.stop();
            log.info("Total process time: {} seconds", watch.getTotalTimeSeconds());
            // access runs the reset under the session lock of the captured UI, and -1 turns
            // polling off.
            ui.access(() -> ui.setPollInterval(-1));
            // Called last on both the success and failure paths, after polling has been turned
            // off.
            processHandler.clearAfterFinishedProcess();
        }
    }

    protected abstract void preProcess();

    protected abstract void runProcess(ProcessProgressListener progressListener);

    protected abstract void postProcess();

    public interface ProcessHandler {
        void setSubheadingTotal(int total);

        void setHeadTotal(int total);

        void processSubheading(int current, int total, String message);

        void processHead(int current, int total, String message);

        void finishProcess(String message);

        void handleException(Exception ex);

        void clearAfterFinishedProcess();

    }
}
