/*
 * Runs one snapshot export on a worker thread and reports its outcome in the export dialog. run
 * first installs the captured UI and security context on the worker thread, asks the presenter for
 * the export future, and then checks it every 300 ms until it is done. An interruption while
 * waiting only closes the dialog. Otherwise the finished result is read inside
 * UIRepaintUtil.repaint, which either arms the download button, shows the failure, or closes the
 * dialog with an error notification. The nested stream resource serves the exported zip to the
 * download button.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.OnDemandFileDownloader;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;

class ExportTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ExportTask.class);
    /**
     * Milliseconds between isDone checks, the same period the dialog uses for client polling.
     */
    private static final int SLEEP_INTERVAL = 300;

    private ExportWindow exportWindow;
    private SnapshotExportPresenter presenter;
    private SnapshotConfiguration snapshotConfiguration;
    private SecurityContext securityContext;
    private UI ui;

    ExportTask(SecurityContext securityContext,
               UI ui,
               ExportWindow exportWindow,
               SnapshotExportPresenter presenter,
               SnapshotConfiguration snapshotConfiguration) {
        this.securityContext = securityContext;
        this.ui = ui;

        this.exportWindow = exportWindow;
        this.presenter = presenter;
        this.snapshotConfiguration = snapshotConfiguration;
    }

    @Override
    public void run() {
        // Both must be set first: createSnapshot reads the security context through
        // SecurityHelper, and the dialog's close and stopPolling go through UI.getCurrent, which
        // this worker thread would otherwise lack.
        UI.setCurrent(ui);
        SecurityHelper.setSecurityContext(securityContext);

        final Future<SnapshotExportResult> snapshotFuturePath = presenter.createSnapshot(snapshotConfiguration);
        boolean wasInterrupted = waitForExportFinish(snapshotFuturePath);

        // True only when the sleep was interrupted, as shutdownNow in ExportWindow.processShutdown
        // does; there is then no result to read.
        if (wasInterrupted) {
            UIRepaintUtil.repaint(exportWindow::close);
        } else {
            processExportResult(snapshotFuturePath);
        }
    }

    private void processExportResult(Future<SnapshotExportResult> snapshotFuturePath) {
        UIRepaintUtil.repaint(() -> {
            try {
                // The future is already done, so get returns at once; an exception thrown inside
                // the export surfaces as the ExecutionException below.
                SnapshotExportResult exportResult = snapshotFuturePath.get();
                log.info("snapshot export finished: {}", exportResult);

                if (exportResult.isExportSuccessful()) {
                    // The downloader is attached before updateUIAfterSuccessfulExport makes the
                    // button visible.
                    wrapDownloadButtonWithResourceDownloader(exportResult.getSnapshotZipPath());
                    exportWindow.updateUIAfterSuccessfulExport(exportResult);
                } else {
                    exportWindow.updateUIAfterFailedExport(exportResult);
                }
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"), Messages.message("export.error"), Notification.Type.ERROR_MESSAGE);
                exportWindow.close();
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        });
    }

    private boolean waitForExportFinish(Future<SnapshotExportResult> snapshotFuturePath) {
        // Sleeps in a loop rather than blocking in get, so an interruption between checks ends the
        // wait; the interrupt flag is restored before reporting it.
        while (!snapshotFuturePath.isDone()) {
            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return false;
    }

    private void wrapDownloadButtonWithResourceDownloader(Path snapshotPath) {
        exportWindow.wrapDownloadButtonWithResource(new OnDemandFileDownloader(new SnapshotExportStreamResource(snapshotPath)));
    }

    @AllArgsConstructor
    private class SnapshotExportStreamResource implements OnDemandFileDownloader.OnDemandStreamResource {
        private transient Path snapshotPath;

        @Override
        public String getFilename() {
            return snapshotPath.getFileName().toString();
        }

        @Override
        public InputStream getStream() {
            try {
                return new DeleteOnCloseFileInputStream(snapshotPath.toFile());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"), Messages.message("export.error"), Notification.Type.ERROR_MESSAGE);
            }
            return null;
        }

    }

}
