/*
 * Modal window that shows two-level progress of a process running on its own single-thread
 * executor and reports a boolean result to an optional handler when closed. runProgress adds the
 * window to the current UI, turns on polling and submits the process. The ProcessHandler callbacks
 * may arrive from the worker thread, so each one wraps its component changes in repaint to run
 * them under the UI lock, and the 200 ms poll carries them to the browser. The footer button stays
 * hidden until finishProcess, and result stays false unless finishProcess or setResult changes it.
 */
package pl.dormezo.hyperon.ui.component.dialog;

import static pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil.repaint;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;

/**
 * Modal window showing the progress of a process run in the background.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ProcessProgressWindow extends Window implements Window.CloseListener, AbstractProcess.ProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(ProcessProgressWindow.class);

    private static final long serialVersionUID = -7361512926118921123L;

    /**
     * One worker per window; clearAfterFinishedProcess and the export cancel listener shut it
     * down.
     */
    protected final transient ExecutorService executor = Executors.newSingleThreadExecutor();
    private transient ConfirmDialogBox.MessageBoxResultHandler handler;
    protected VerticalLayout content = new VerticalLayout();
    protected VerticalLayout progressContent = Layouts.verticalLayoutWithoutSpacing();
    private ProgressBar headProgress;
    /**
     * Passed to the handler on close; becomes true only through finishProcess or setResult(true).
     */
    private boolean result = false;
    private Label headTitle;
    private VerticalLayout headLayout;
    private VerticalLayout subheadingLayout;
    private ProgressBar subheadingProgress;
    private Label detailSubheadingData;
    private Label finishMessage;
    protected VerticalLayout infoLayout;
    protected HorizontalLayout footerLayout;
    protected Button closeButton;

    public ProcessProgressWindow(String title) {
        super(title);
        // initContent calls the overridable createCloseButton from this constructor, before
        // subclass field initializers run; createFooter needs closeButton to be set by then.
        initBrowseFileContent();
        initContent();
        addCloseListener(this);
    }

    public ProcessProgressWindow withHandler(ConfirmDialogBox.MessageBoxResultHandler handler) {
        this.handler = handler;
        return this;
    }

    private void initBrowseFileContent() {
        setModal(true); // Disable all other components
        setResizable(false);
        setClosable(true);
        setWidth(600f, Unit.PIXELS);
        setHeight(180f, Unit.PIXELS);
    }

    public void runProgress(AbstractProcess process) {
        UI.getCurrent().addWindow(this);
        // Polling every 200 ms lets changes made through UI.access from the worker reach the
        // client without a user request.
        UI.getCurrent().setPollInterval(200);
        // submit returns at once; the process runs on the executor thread while the request thread
        // finishes.
        executor.submit(process);
    }

    private void initContent() {
        center();
        setResizable(false);
        setContent(content);
        setModal(true);
        setWidth(600f, Unit.PIXELS);

        content.setSizeFull();
        content.setStyleName("progressbar");

        progressContent.setSizeFull();
        content.addComponent(progressContent);
        content.setExpandRatio(progressContent, 1f);

        initHeadProgress();
        initSubheadingProgress();

        finishMessage = new Label();
        finishMessage.setContentMode(ContentMode.HTML);
        finishMessage.setVisible(false);
        progressContent.addComponent(finishMessage);

        infoLayout = createInfoLayout();
        content.addComponent(infoLayout);
        content.setExpandRatio(infoLayout, 1f);

        createCloseButton();
        createFooter();
        content.addComponent(footerLayout);

    }

    private void createFooter() {
        footerLayout = new HorizontalLayout(closeButton);
        footerLayout.setWidth(100f, Unit.PERCENTAGE);
        footerLayout.addStyleName("footer");
        footerLayout.setComponentAlignment(closeButton, Alignment.BOTTOM_CENTER);

    }

    private VerticalLayout createInfoLayout() {
        VerticalLayout layout = Layouts.verticalLayoutWithoutMargin();
        layout.setSizeFull();
        return layout;
    }

    protected void createCloseButton() {
        closeButton = PopupButtons.createCloseButton(event -> close());
        closeButton.addStyleName("cancel-action-popup");
        // Hidden until finishProcess, so the footer button appears only once the process is done.
        closeButton.setVisible(false);
    }

    private void initHeadProgress() {
        headLayout = Layouts.verticalLayoutWithoutSpacing();
        headTitle = new Label();
        headTitle.setContentMode(ContentMode.HTML);
        headLayout.addComponent(headTitle);
        headProgress = new ProgressBar(0f);
        headProgress.setWidth(100f, Unit.PERCENTAGE);
        headProgress.setHeight(15f, Unit.PIXELS);
        headLayout.addComponent(headProgress);
        headLayout.setComponentAlignment(headProgress, Alignment.TOP_CENTER);
        // Shown only when setHeadTotal receives a positive total; the subheading layout follows
        // the same rule through setSubheadingTotal.
        headLayout.setVisible(false);
        progressContent.addComponent(headLayout);

    }

    private void initSubheadingProgress() {
        subheadingLayout = Layouts.verticalLayoutWithoutSpacing();
        detailSubheadingData = new Label();
        detailSubheadingData.setContentMode(ContentMode.HTML);
        subheadingLayout.addComponent(detailSubheadingData);
        subheadingProgress = new ProgressBar(0f);
        subheadingProgress.setWidth(100f, Unit.PERCENTAGE);
        subheadingProgress.setHeight(15f, Unit.PIXELS);
        subheadingLayout.addComponent(subheadingProgress);
        subheadingLayout.setComponentAlignment(subheadingProgress, Alignment.TOP_CENTER);
        subheadingLayout.setVisible(false);
        progressContent.addComponent(subheadingLayout);
    }

    @Override
    public void windowClose(CloseEvent e) {
        // Called on every close, including closes from handleException, so the handler receives
        // false unless the process finished or setResult changed it.
        if (handler != null) {
            handler.handleResult(result);
        }
    }

    @Override
    public void setSubheadingTotal(int total) {
        repaint(() -> subheadingLayout.setVisible(total > 0));
    }

    @Override
    public void setHeadTotal(int total) {
        repaint(() -> {
            // Restores visibility if the window was hidden before the head bar is shown.
            if (!this.isVisible()) {
                setVisible(true);
            }
            headLayout.setVisible(total > 0);
        });
    }

    @Override
    public void processSubheading(int current, int subheadingTotal, String message) {
        repaint(() -> {
            // Float division: 3 of 4 gives 0.75 and the label reads 3/4, while 5 of 4 gives 1.25,
            // which is clamped to a full bar.
            float progress = (float) current / subheadingTotal;
            subheadingProgress.setValue(Math.min(1f, progress));
            String detailMessage = "";
            if (message != null) {
                detailMessage = " ( " + message + " )";
            }
            detailSubheadingData.setValue(current + "/" + subheadingTotal + detailMessage);
        });
    }

    @Override
    public void processHead(int current, int headTotal, String message) {
        repaint(() -> {
            headTitle.setValue(message);
            float progress = (float) current / headTotal;
            headProgress.setValue(Math.min(1f, progress));
        });
    }

    @Override
    public void finishProcess(String message) {
        repaint(() -> {
            headProgress.setValue(1f);
            headTitle.setValue("");

            // The subheading bar is hidden only when a head bar exists, so a process that reports
            // only subheading progress keeps its last detail on screen.
            if (headLayout.isVisible()) {
                subheadingLayout.setVisible(false);
            }
            finishMessage.setVisible(true);
            finishMessage.setValue(message);
            closeButton.setVisible(true);
        });

        // Set on the calling thread at once, while the visual changes wait for the UI lock; any
        // later close reports true.
        result = true;
    }

    @Override
    public void handleException(Exception e) {
        repaint(() -> {
            // Closing goes through windowClose, so the handler receives the current result, which
            // is false unless finishProcess already ran.
            close();
        });
    }

    @Override
    public void clearAfterFinishedProcess() {
        // shutdownNow also interrupts a task still running on the executor.
        executor.shutdownNow();
    }

    public void setResult(boolean result) {
        // Lets a caller override the value reported to the handler on close.
        this.result = result;
    }

    public VerticalLayout getSubheadingLayout() {
        return subheadingLayout;
    }
}
