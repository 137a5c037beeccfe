/*
 * A modal dialog that shows the progress of a long task run on a background thread, with a head
 * progress bar and an optional subheading bar. runProgress opens the window, turns on polling and
 * submits an AbstractProcess to a single-thread executor. That process restores the UI, session
 * and security context on the worker thread, then calls preProcess, runProcess and postProcess.
 * runProcess reports through a ProcessProgressListener whose callbacks push component changes via
 * UIToolKit.repaint. On close, the handler given to withHandler receives the result flag.
 */
package pl.dormezo.hyperon.ui.util;

import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.UIToolKit;

public class ProcessProgressWindow extends InfoDialogBox implements Window.CloseListener {

    private static final long serialVersionUID = -7361512926118921123L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessProgressWindow.class);

    /**
     * Shut down at the end of AbstractProcess.run, so each window runs one process; a later submit
     * would be rejected.
     */
    protected final transient ExecutorService executor = Executors.newSingleThreadExecutor();

    private transient ConfirmDialogBox.MessageBoxResultHandler handler;

    protected VerticalLayout content;

    protected VerticalLayout progressContent = new VerticalLayout();

    private ProgressBar headProgress;

    /**
     * Stays false unless processIsFinished or setResult changes it; passed to the handler when the
     * window closes.
     */
    private boolean result = false;

    private Label headTitle;

    private VerticalLayout headLayout;

    private VerticalLayout subheadingLayout;

    private ProgressBar subheadingProgress;

    private Label detailSubheadingData;

    private Label finishMessage;

    /**
     * initContent adds to content, so content must already exist when it runs. The window starts
     * unclosable so the user cannot dismiss it until the process allows it.
     */
    public ProcessProgressWindow(String title) {
        setCaption(title);
        initBrowseFileContent();
        initContent();
        addCloseListener(this);
        setClosable(false);
    }

    public ProcessProgressWindow withHandler(ConfirmDialogBox.MessageBoxResultHandler handler) {
        this.handler = handler;
        return this;
    }

    private void initBrowseFileContent() {
        setId("regionDetachWindow");
        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(170, Sizeable.Unit.PIXELS);
    }

    /**
     * Must run on a thread where UI.getCurrent() is set. The 200 ms poll lets the browser pick up
     * changes made from the worker thread; run resets it to -1 when done.
     */
    public void runProgress(AbstractProcess process) {
        UI.getCurrent().addWindow(this);
        UI.getCurrent().setPollInterval(200);
        executor.submit(process);
    }

    @Override
    protected Component initBodyComponent() {
        content = new VerticalLayout();
        content.setStyleName("progressbar");
        content.setMargin(false);
        content.setSpacing(false);
        content.setSizeFull();
        return content;
    }

    private void initContent() {
        setResizable(false);
        setModal(true);
        setWidth(600, Sizeable.Unit.PIXELS);
        initHeadProgress();
        initSubheadingProgress();

        // Hidden until processIsFinished shows it, so there is no way to close early.
        buttonClose.setVisible(false);

        content.addComponent(progressContent);
    }

    private void initHeadProgress() {
        headLayout = Layouts.verticalLayoutWithoutSpacing();
        headTitle = new Label();
        headTitle.setContentMode(ContentMode.HTML);
        headLayout.addComponent(headTitle);

        finishMessage = new Label();
        finishMessage.setContentMode(ContentMode.HTML);
        finishMessage.setVisible(false);
        headLayout.addComponent(finishMessage);

        headProgress = new ProgressBar((float) 0.0);
        headProgress.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headProgress.setHeight(15, Sizeable.Unit.PIXELS);
        headLayout.addComponent(headProgress);
        headLayout.setComponentAlignment(headProgress, Alignment.TOP_CENTER);
        // Stays hidden until setHeadTotal reports a total above zero.
        headLayout.setVisible(false);
        progressContent.addComponent(headLayout);
    }

    private void initSubheadingProgress() {
        subheadingLayout = new VerticalLayout();
        detailSubheadingData = new Label();
        detailSubheadingData.setContentMode(ContentMode.HTML);
        subheadingLayout.addComponent(detailSubheadingData);
        subheadingProgress = new ProgressBar((float) 0.0);
        subheadingProgress.setWidth(100, Sizeable.Unit.PERCENTAGE);
        subheadingProgress.setHeight(15, Sizeable.Unit.PIXELS);
        subheadingLayout.addComponent(subheadingProgress);
        subheadingLayout.setComponentAlignment(subheadingProgress, Alignment.TOP_CENTER);
        subheadingLayout.setVisible(false);
        progressContent.addComponent(subheadingLayout);
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        if (handler != null) {
            handler.handleResult(result);
        }
    }

    /**
     * Inner class, so the listener callbacks can reach the window's components and result flag;
     * subclasses supply the three steps.
     */
    public abstract class AbstractProcess implements Runnable {

        private final UI ui;

        private SecurityContext sc;

        private int headTotal;

        private int subheadingTotal;

        public AbstractProcess(SecurityContext sc, UI ui) {
            this.sc = sc;
            this.ui = ui;
        }

        @Override
        public void run() {
            // The worker thread has no Vaadin thread-locals; without these, UI.getCurrent() inside
            // UIToolKit.repaint would not resolve to this window's UI.
            VaadinSession.setCurrent(ui.getSession());
            UI.setCurrent(ui);

            // Applies the context captured from the calling thread; the finally block clears it.
            SecurityHelper.setSecurityContext(sc);
            long start = System.currentTimeMillis();
            try {
                preProcess();
                runProcess(new ProcessProgressListener() {
                    public void setSubheadingTotal(int total) {
                        subheadingTotal = total;
                        UIToolKit.repaint(() -> subheadingLayout.setVisible(subheadingTotal > 0));
                    }

                    @Override
                    public void setHeadTotal(int total) {
                        headTotal = total;
                        UIToolKit.repaint(() -> {
                            // The first head total also makes the window visible if it was hidden.
                            if (!isVisible()) {
                                setVisible(true);
                            }
                            headLayout.setVisible(headTotal > 0);
                        });
                    }

                    public void processSubheading(final int current, final String message) {
                        UIToolKit.repaint(() -> {
                            // For current 3 of subheadingTotal 4 the bar reads 0.75 and the label
                            // "3/4 ( message )"; an overshoot such as 5/4 = 1.25 is capped at 1.0.
                            float progress = ((float) current / (float) subheadingTotal);
                            subheadingProgress.setValue(Math.min(1.0f, progress));
                            String detailMessage = "";
                            if (message != null) {
                                detailMessage = " ( " + message + " )";
                            }
                            detailSubheadingData.setValue(current + "/" + subheadingTotal + detailMessage);
                        });
                    }

                    @Override
                    public void processIsFinished(String message) {
                        UIToolKit.repaint(() -> {
                            headProgress.setValue(1.0f);
                            headTitle.setValue("");
                            // When a head bar is in use the subheading is hidden at the end;
                            // otherwise it keeps its last state.
                            if (headLayout.isVisible()) {
                                subheadingLayout.setVisible(false);
                            }
                            finishMessage.setVisible(true);
                            finishMessage.setValue(message);

                            buttonClose.setVisible(true);
                            setClosable(true);
                        });
                        // Set on the worker thread, outside the UI access task.
                        result = true;
                    }

                    @Override
                    public void processHeadPosition(final int current, final String message) {
                        UIToolKit.repaint(() -> {
                            headTitle.setValue(message);
                            // For current 2 of headTotal 8 the bar reads 0.25.
                            float progress = ((float) current / (float) headTotal);
                            headProgress.setValue(Math.min(1.0f, progress));
                        });
                    }
                });
                postProcess();
                // Allows closing with the window's own control even when processIsFinished was
                // never called; buttonClose then stays hidden.
                UIToolKit.repaint(() -> setClosable(true));
            } catch (Exception e) {
                LOGGER.error("progress process error", e);
                // Closes the window with result unchanged, then rethrows the exception from the UI
                // access task rather than from the worker.
                UIToolKit.repaint(() -> {
                    close();
                    // rethrow the original exception inside the UI access
                    throw sneakyThrow(e);
                });
            } finally {
                SecurityHelper.resetSecurityContext();
                // Integer division reports whole seconds, so 2500 ms logs 2.
                LOGGER.info("Total process time: {}", (System.currentTimeMillis() - start) / 1000);
                UIToolKit.repaint(() -> UI.getCurrent().setPollInterval(-1));
                // Runs on the executor's own thread, so this ends the executor after the current
                // task.
                executor.shutdownNow();
            }
        }

        protected abstract void preProcess();

        protected abstract void runProcess(ProcessProgressListener progressListener);

        protected abstract void postProcess();

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Lets callers or subclasses set the flag that windowClose passes to the handler.
     */
    public void setResult(boolean value) {
        result = value;
    }

}
