/*
 * Modal, fixed-width dialog with a progress bar and an HTML label that follows an integer count
 * reported through IntegerProgressListener. The constructor captures the current UI and sets a 200
 * ms poll interval so updates reach the browser, and close turns polling off again. If the open
 * flag is set, the window opens during construction and the flag is cleared, so later nextStep
 * calls do not open it again. Updates are applied through UIRepaintUtil against the stored UI.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.ui.Messages;

public class IntegerProgressWindow extends Window implements IntegerProgressListener {

    private static final long serialVersionUID = -7318462045538927104L;
    private static final String BOLD_SEQUENCE_CHARS = "<b>%s</b>";
    private ProgressBar progressBar;
    private Label progressLabel;
    private boolean openWindowOnNextNotification;
    /**
     * Captured at construction because progress callbacks may arrive where no current UI is
     * available.
     */
    private UI ui;

    IntegerProgressWindow(String title, boolean openWindowOnFirstNotification) {
        super(title);
        this.openWindowOnNextNotification = openWindowOnFirstNotification;
        this.ui = UI.getCurrent();
        init();
        ui.setPollInterval(200);
    }

    private void init() {
        center();
        setResizable(false);
        setModal(true);
        setClosable(false);
        setWidth(600, Sizeable.Unit.PIXELS);
        VerticalLayout content = initContent();
        setContent(content);
        openWindowIfNeeded();
    }

    private VerticalLayout initContent() {
        VerticalLayout content = new VerticalLayout();
        addProgressBar(content);
        addProgressLabel(content);
        return content;
    }

    private void addProgressBar(VerticalLayout content) {
        progressBar = new ProgressBar(0F);
        progressBar.setWidth(100, Sizeable.Unit.PERCENTAGE);
        progressBar.setHeight(15, Sizeable.Unit.PIXELS);
        content.addComponent(progressBar);
        content.setComponentAlignment(progressBar, Alignment.TOP_CENTER);
    }

    private void addProgressLabel(VerticalLayout content) {
        progressLabel = new Label("");
        progressLabel.setContentMode(ContentMode.HTML);
        content.addComponent(progressLabel);
    }

    @Override
    public void nextStep(int current, int overall) {
        // Only opens the window if it has not been opened yet, because open clears the flag.
        openWindowIfNeeded();
        UIRepaintUtil.repaint(() -> updateProgressBar(current, overall), ui);
    }

    private void updateProgressBar(int current, int overall) {
        int divideByZeroProtection = 1;
        // The lower bound of 1 guards against overall being 0 without shifting the ratio. For
        // example, 5 of 5 gives 1.0.
        float progress = (float) current / Math.max(overall, divideByZeroProtection);
        progressBar.setValue(progress);
        updateProgressLabel(current, overall);
    }

    private void openWindowIfNeeded() {
        if (openWindowOnNextNotification) {
            open();
        }
    }

    private void updateProgressLabel(int current, int overall) {
        // Wrapped in bold tags, which render because the label uses HTML content mode.
        String currentBold = String.format(BOLD_SEQUENCE_CHARS, current);
        String overallBold = String.format(BOLD_SEQUENCE_CHARS, overall);
        String labelString = Messages.message("common.processedNFromTotalRows", currentBold, overallBold);
        progressLabel.setValue(labelString);
    }

    public void open() {
        openWindowOnNextNotification = false;
        UIRepaintUtil.repaint(() -> ui.addWindow(this), ui);
    }

    @Override
    public void close() {
        // A negative interval turns off the polling started in the constructor.
        ui.setPollInterval(-1);
        super.close();
    }
}
