/*
 * Modal Vaadin window that runs a MassExporter on a background thread and shows its progress. A
 * subclass supplies the exporter through initMassExporter and the resource name used in the output
 * file name. The caller must call init and then start. init creates the work directory, builds the
 * layout and attaches listeners that update the bars. start opens the window and submits an
 * ExportTask to a single-thread executor. When the export succeeds, the download button replaces
 * the cancel button. Cancelling or closing the window stops the executor and removes the work
 * directory.
 */
package pl.dormezo.hyperon.ui.component.dialog;

import com.vaadin.server.FileDownloader;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.OnDemandFileDownloader;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.WorkDirUtils;

public abstract class AbstractExporterProgressWindow extends Window {

    private static final Logger log = LoggerFactory.getLogger(AbstractExporterProgressWindow.class);

    private static final long serialVersionUID = -9126057052219034994L;

    private static final String NON_BREAKING_SPACE = "&nbsp;";

    private static final String MASS_EXPORT_FILENAME_PREFIX = "massExport";

    private static final String EXPORTED_FILE_MESSAGE = "export.exportedFile";

    private static final String SUCCESS_MESSAGE = "export.success";

    private transient MassExporter exporter;

    /**
     * One worker thread per window. shutdownNow on cancel or close interrupts it, and
     * ExportTask.run treats that interruption as a cancellation.
     */
    private final transient ExecutorService exportExecutor = Executors.newSingleThreadExecutor();

    private VerticalLayout topContent = new VerticalLayout();

    private VerticalLayout content = new VerticalLayout();

    private ProgressBar globalProgressBar;

    private Label globalProgressLabel;

    private String tmpWorkDir;

    private String zipFilename;

    private Button downloadButton;

    private Button cancelButton;

    private final boolean showCurrentProgress;

    private final boolean showGlobalProgress;

    private String currentFilename;

    private ProgressBar currentProgressBar;

    private Label currentProgressLabel;

    /**
     * Count of files reported so far through nextFile. It is only incremented inside the repaint
     * callback.
     */
    private int howMany = 0;

    private String currentProfileCode;

    public AbstractExporterProgressWindow(String title, boolean showDetailedProgress, boolean showGlobalProgress,
                                          String currentProfileCode) {
        super(title);
        this.center();
        this.setResizable(false);
        this.setContent(content);
        this.setModal(true);
        this.setWidth(600, Unit.PIXELS);
        showCurrentProgress = showDetailedProgress;
        this.showGlobalProgress = showGlobalProgress;
        this.currentProfileCode = currentProfileCode;
    }

    protected abstract String getExportedResourceTypeName();

    /**
     * Order matters: tmpWorkDir must exist before setZipFileName uses it, and the exporter must be
     * created before setZipFileName, which reads exporter.isToZip. UI.getCurrent() is captured
     * here, so init has to run on a thread bound to the UI. The file-progress callbacks fire on
     * the export thread and use that captured UI to reach the components.
     */
    protected void init() {
        tmpWorkDir = WorkDirUtils.createNewWorkDirectory();
        String time = FileName.systime();
        initContent();
        exporter = initMassExporter();
        setZipFileName(time);
        UI ui = UI.getCurrent();
        exporter.setProgressListener(new ProgressListener() {
            @Override
            public void nextFile(String filename) {
                currentFilename = filename;
                String escapedFilename = StringEscapeUtils.escapeHtml4(filename);
                UIRepaintUtil.repaint(() -> {
                    String filenameBold = String.format("<b>%s</b>", escapedFilename);
                    howMany++;
                    // The total shown is getProgressMax() + 1. With getProgressMax() at 3, the
                    // fourth file reads as "4 of 4".
                    String exportedFile = Messages.message(getExportedFileMessage(), filenameBold, howMany, exporter.getProgressMax() + 1);
                    globalProgressLabel.setValue(exportedFile);
                    if (showCurrentProgress) {
                        currentProgressLabel.setValue("");
                        currentProgressBar.setValue(0f);
                    }
                    float currentProgress = globalProgressBar.getValue();
                    // Each file adds an equal step to the global bar. With getProgressMax() at 3
                    // the step is 0.25, so after four files the bar reaches 1.0. The per-file bar
                    // is reset to zero for the new file.
                    float step = 1f / (exporter.getProgressMax() + 1);
                    globalProgressBar.setValue(currentProgress + step);
                }, ui);
            }

            @Override
            public void nextFile(String filename, int totalFiles) {
            }
        });
        if (showCurrentProgress) {
            // Only ROW updates are handled, and newValue is parsed as an int. A non-numeric value
            // would throw NumberFormatException on the export thread.
            exporter.setValueChangeListener((newValue, valueType) -> {
                if (ValueTypeEnum.ROW == valueType) {
                    int currentRow = Integer.parseInt(newValue);
                    int totalRows = exporter.getHowManyFiles(currentFilename);
                    int extraCost = 10;
                    // Adding 10 to both the row and the total keeps the bar above zero at the
                    // start while still reaching 1.0 at the last row. For example, row 0 of 90
                    // gives 10/100 = 0.1, row 45 gives 0.55, and row 90 gives 1.0.
                    float percentage = (float) (currentRow + extraCost) / (totalRows + extraCost);
                    UIRepaintUtil.repaint(() -> {
                        currentProgressBar.setValue(percentage);
                        String progressRows = Messages.message("export.0.of.1.rows", currentRow, totalRows);
                        currentProgressLabel.setValue(("(" + progressRows + ")"));
                    });
                }
            }
            );
        }
        // Any kind of close interrupts a running export.
        this.addCloseListener(e -> exportExecutor.shutdownNow());
    }

    /**
     * Three naming cases. When zipping, the name is the work dir plus
     * "massExport_<type>_<time>.zip". Otherwise it is the work dir plus
     * "<type>-<time>.<extension>". When isFullName is true, it is the work dir plus the type name
     * alone. The work dir is prefixed with no separator in between.
     */
    private void setZipFileName(String time) {
        if (exporter.isToZip()) {
            zipFilename = String.format("%s%s_%s_%s.zip", tmpWorkDir, MASS_EXPORT_FILENAME_PREFIX, getExportedResourceTypeName(), time);
        } else {
            if (!isFullName()) {
                zipFilename = String.format("%s%s-%s.%s", tmpWorkDir, getExportedResourceTypeName(), time, exporter.getFileExtension());
            } else {
                zipFilename = tmpWorkDir + getExportedResourceTypeName();
            }
        }
    }

    protected boolean isFullName() {
        return false;
    }

    protected String getExportedFileMessage() {
        return EXPORTED_FILE_MESSAGE;
    }

    protected String getSuccessMessage() {
        return SUCCESS_MESSAGE;
    }

    /**
     * Returns null here. A subclass must override it, because init calls methods on the result
     * straight away.
     */
    protected MassExporter initMassExporter() {
        return null;
    }

    /**
     * The global label starts with a non-breaking space so it keeps its height before the first
     * file is reported. The per-file label and bar exist only when showCurrentProgress is true, so
     * every other use of them checks that flag. The download button starts hidden.
     */
    private void initContent() {
        content.setStyleName("progressbar");
        content.setMargin(true);
        content.addComponent(topContent);
        globalProgressLabel = new Label();
        globalProgressLabel.setValue(NON_BREAKING_SPACE);
        globalProgressLabel.setContentMode(ContentMode.HTML);
        content.addComponent(globalProgressLabel);
        globalProgressBar = new ProgressBar(0f);
        globalProgressBar.setWidth(100, Unit.PERCENTAGE);
        globalProgressBar.setHeight(15, Unit.PIXELS);
        globalProgressBar.setVisible(showGlobalProgress);
        content.addComponent(globalProgressBar);
        content.setComponentAlignment(globalProgressBar, Alignment.TOP_CENTER);
        if (showCurrentProgress) {
            currentProgressLabel = new Label();
            currentProgressLabel.setContentMode(ContentMode.HTML);
            currentProgressLabel.setValue(NON_BREAKING_SPACE);
            content.addComponent(currentProgressLabel);
            currentProgressBar = new ProgressBar(0f);
            currentProgressBar.setWidth(100, Unit.PERCENTAGE);
            currentProgressBar.setHeight(15, Unit.PIXELS);
            content.addComponent(currentProgressBar);
        }
        cancelButton = createCancelButton();
        content.addComponent(cancelButton);
        content.setComponentAlignment(cancelButton, Alignment.BOTTOM_CENTER);
        downloadButton = createDownloadButton();
        downloadButton.setVisible(false);
        content.addComponent(downloadButton);
        content.setComponentAlignment(downloadButton, Alignment.BOTTOM_CENTER);
    }

    private Button createDownloadButton() {
        OnDemandFileDownloader.OnDemandStreamResource resource = new OnDemandFileDownloader.OnDemandStreamResource() {
            private static final long serialVersionUID = -573111262258260943L;

            @Override
            public InputStream getStream() {
                try {
                    // The stream is opened only when the download is requested. If opening fails,
                    // the error is logged, a notification is shown and null is returned.
                    return new DeleteOnCloseFileInputStream(zipFilename);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    Notification.show(Messages.message("common.error"), Messages.message("export.error"),
                            Notification.Type.ERROR_MESSAGE);
                }
                return null;
            }

            @Override
            public String getFilename() {
                return WorkDirUtils.getFilenameFromFullPath(zipFilename);
            }
        };
        FileDownloader fd = new OnDemandFileDownloader(resource);
        Button button = Buttons.styledButton(Messages.message("export.downloadFile"));
        // The button is disabled after its first click, so the file is offered once.
        button.setDisableOnClick(true);
        fd.extend(button);
        return button;
    }

    private Button createCancelButton() {
        return PopupButtons.createCancelButton(event -> cancelClicked());
    }

    /**
     * Stops the worker, asks the exporter to cancel and then closes the window, which also deletes
     * the work directory.
     */
    private void cancelClicked() {
        exportExecutor.shutdownNow();
        exporter.cancel();
        this.close();
    }

    /**
     * The 200 ms polling interval lets the browser pick up component changes made from the export
     * thread. The security context is taken here, on the request thread, and handed to the task,
     * which runs on a thread that has none.
     */
    public void start() {
        UI ui = UI.getCurrent();
        ui.addWindow(this);
        ui.setPollInterval(200);
        SecurityContext sc = SecurityHelper.getSecurityContext();
        exportExecutor.submit(new ExportTask(sc, ui));
    }

    protected void actionAfterExport() {

    }

    /**
     * Deletes the temporary work directory, including the export file, before the window closes.
     */
    public void close() {
        WorkDirUtils.removeWorkDirectory(tmpWorkDir);
        super.close();
    }

    /**
     * Runs on the executor thread. It adopts the caller's security context and UI, runs the export
     * and then switches the window to its success or error state. Whatever the outcome, it clears
     * the security context and turns polling back off.
     */
    class ExportTask implements Runnable {

        private final UI ui;

        private SecurityContext sc;

        ExportTask(SecurityContext sc, UI ui) {
            this.sc = sc;
            this.ui = ui;

        }

        @Override
        public void run() {
            SecurityHelper.setSecurityContext(sc);
            UI.setCurrent(ui);
            long start = System.currentTimeMillis();
            try {
                export();
            } catch (InterruptedException e) {
                log.info("export cancelled", e);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                UIRepaintUtil.repaint(() -> {
                    AbstractExporterProgressWindow.this.close();
                    Notification.show(Messages.message("common.error"), Messages.message("export.error"),
                            Notification.Type.ERROR_MESSAGE);
                });
                return;
            } finally {
                SecurityHelper.resetSecurityContext();
                log.info("Total export time: {}", (System.currentTimeMillis() - start) / 1000);
                // Polling is reset under the session lock of the UI set at the start of run.
                ui.access(() -> ui.setPollInterval(-1));
            }
        }

        /**
         * exporter.export blocks until the file at zipFilename is written. Only after that is the
         * success state applied.
         */
        private void export() throws IOException, InterruptedException {
            exporter.export(zipFilename, currentProfileCode);
            UIRepaintUtil.repaint(() -> {
                refreshGUI();
                // Runs under the session lock after the success state is set; subclasses may add
                // components to topContent here.
                actionAfterExport();
                if (topContent.getComponentCount() == 0) {
                    content.removeComponent(topContent);
                }
            });
        }

        private void refreshGUI() {
            downloadButton.setVisible(true);
            cancelButton.setVisible(false);
            cleanProgressBars();
            globalProgressLabel.setValue(Messages.message(SUCCESS_MESSAGE));
        }

        /**
         * Fills the bars that are shown to 1.0. The per-file label gets the subclass's success
         * message, while refreshGUI sets the global label to the fixed SUCCESS_MESSAGE key.
         */
        private void cleanProgressBars() {
            if (showCurrentProgress) {
                currentProgressBar.setValue(1.0f);
                currentProgressLabel.setValue(Messages.message(getSuccessMessage()));
            }
            if (showGlobalProgress) {
                globalProgressBar.setValue(1.0f);
            }
        }
    }

    /**
     * Subclasses can add components above the progress label. If the area is still empty after
     * actionAfterExport, it is removed from the layout.
     */
    public VerticalLayout getTopContent() {
        return topContent;
    }
}
