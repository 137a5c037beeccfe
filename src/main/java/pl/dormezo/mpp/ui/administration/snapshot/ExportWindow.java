/*
 * Progress dialog for one snapshot export. Constructing it turns on client polling and submits an
 * ExportTask to its own single-thread executor, passing along the caller's security context and
 * UI. While the task runs, the dialog shows two labels and an indeterminate spinner. ExportTask
 * later calls back into updateUIAfterSuccessfulExport, updateUIAfterFailedExport,
 * wrapDownloadButtonWithResource or close. Cancelling or closing shuts the executor down and
 * interrupts a task still running after one second, and both updateUiAfterExport and close turn
 * polling off again.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.google.common.collect.ImmutableList;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.Messages;

class ExportWindow extends InfoDialogBox {
    private static final Logger log = LoggerFactory.getLogger(ExportWindow.class);
    /**
     * Client poll period in milliseconds; polling lets changes made from the export thread reach
     * the browser without user action.
     */
    private static final int POLL_INTERVAL = 300;
    private static final String EXPORT_CREATING_MSG = "snapshot.window.export.creating";
    private static final String EXPORT_STATUS_MSG = "snapshot.window.export.status";

    /**
     * Each dialog has its own executor, so each dialog runs one export and can shut it down on its
     * own.
     */
    private final transient ExecutorService exportExecutor = Executors.newSingleThreadExecutor();

    private Button downloadButton;
    private Label creatingExportLabel;
    private Label exportStatusLabel;
    private ProgressBar spinner;

    ExportWindow(SnapshotExportPresenter presenter, SnapshotConfiguration snapshotConfiguration) {
        startPolling();
        // UI.getCurrent is read here on the request thread and handed to ExportTask, which needs
        // it on the worker thread.
        exportExecutor.submit(new ExportTask(SecurityHelper.getSecurityContext(),
                UI.getCurrent(),
                this,
                presenter,
                snapshotConfiguration));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("snapshot.window.export.caption"));
		setHeight(170.0f, Sizeable.Unit.PIXELS);
        // Closing the window also shuts the export executor down, not only the cancel button.
        addCloseListener(event -> processShutdown());
    }

    @Override
    protected Component initBodyComponent() {
        HorizontalLayout bodyLayout = new HorizontalLayout();

        this.creatingExportLabel = createExportLabel();
        this.exportStatusLabel = createExportStatusLabel();

        VerticalLayout labels = new VerticalLayout(creatingExportLabel, exportStatusLabel);
        this.spinner = createSpinner();

        bodyLayout.addComponents(labels, spinner);
        return bodyLayout;
    }

    @Override
    protected List<Button> getButtons() {
        this.downloadButton = createDownloadButton();
        return ImmutableList.of(createCancelButton(), downloadButton);
    }

    @Override
    public void close() {
        stopPolling();
        super.close();
    }

    private Label createExportLabel() {
        // The empty argument fills the message placeholder until updateUiAfterExport supplies the
        // result's message.
        return new Label(Messages.message(EXPORT_CREATING_MSG, ""));
    }

    private Label createExportStatusLabel() {
        return new Label(Messages.message(EXPORT_STATUS_MSG, ""));
    }

    private ProgressBar createSpinner() {
        ProgressBar spinnerBar = new ProgressBar();
        spinnerBar.setIndeterminate(true);
        return spinnerBar;
    }

    private Button createCancelButton() {
        return PopupButtons.createCancelButton(event -> closeButtonClicked());
    }


    private void closeButtonClicked() {
        processShutdown();
        close();
    }

    private void processShutdown() {
        // shutdown lets the running task continue; if it has not ended within one second,
        // shutdownNow interrupts it, which ExportTask answers by closing this dialog.
        exportExecutor.shutdown();
        try {
            if (!exportExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                //cancel current task
                exportExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    private Button createDownloadButton() {
        Button button = Buttons.styledButton(Messages.message("export.downloadFile"));
        button.setVisible(false);
        return button;
    }

    /**
     * ExportTask calls this after extending the download button; showing the button only now keeps
     * the user from clicking it before the file exists.
     */
    void updateUIAfterSuccessfulExport(SnapshotExportResult exportResult) {
        downloadButton.setVisible(true);
        updateUiAfterExport(exportResult);
    }

    void updateUIAfterFailedExport(SnapshotExportResult exportResult) {
        updateUiAfterExport(exportResult);
    }

    /**
     * Relies on the spinner and labels created in initBodyComponent; polling is switched off once
     * the final state is shown.
     */
    private void updateUiAfterExport(SnapshotExportResult exportResult) {
        spinner.setVisible(false);
        creatingExportLabel.setValue(Messages.message(EXPORT_CREATING_MSG, exportResult.getMessage()));
        exportStatusLabel.setValue(Messages.message(EXPORT_STATUS_MSG, exportResult.getStatus()));
        stopPolling();
    }

    void wrapDownloadButtonWithResource(FileDownloader fileDownloader) {
        // Disabled after one click, so the exported file is requested only once through this
        // button.
        downloadButton.setDisableOnClick(true);
        fileDownloader.extend(downloadButton);
    }


    private void startPolling() {
        UI.getCurrent().setPollInterval(POLL_INTERVAL);
    }

    private void stopPolling() {
        // A negative interval turns Vaadin client polling off.
        UI.getCurrent().setPollInterval(-1);
    }

}
