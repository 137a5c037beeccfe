/*
 * Runs an export on the base window's background executor and writes it to a file inside a new
 * temporary work directory. Building the process creates that directory and a time-stamped file
 * name. The worker thread then exports through BasicExporter and rewires the close button into a
 * download button for the finished file. Until that switch, the button cancels: it stops the
 * executor, cancels the exporter and closes the window. Every close removes the work directory
 * before the base close handling runs.
 */
package pl.dormezo.hyperon.ui.component.dialog;

import static pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil.repaint;

import com.vaadin.server.FileDownloader;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.OnDemandFileDownloader;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Export data process.
 * Exports into a file in a temporary work directory, then turns the close button into a download button.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ExportProcessProgressWindow extends ProcessProgressWindow {

    private static final Logger log = LoggerFactory.getLogger(ExportProcessProgressWindow.class);

    private static final long serialVersionUID = -3985624053902304195L;

    /**
     * The executor thread writes this in runProcess and the UI thread reads it in the cancel
     * listener, hence volatile; it stays null until the export starts.
     */
    private transient volatile BasicExporter exporter;
    private String finalFilename;
    /**
     * Must keep no initializer, because it is assigned during the superclass constructor through
     * createCloseButton. An initializer would reset it to null afterwards, and the download switch
     * could then not remove the cancel listener.
     */
    private Button.ClickListener listener;
    private String tmpWorkDir;

    public ExportProcessProgressWindow(String title) {
        super(title);
    }

    public void runProgress(ExportParameter parameter) {
        // Taller than the base 180 px; the ExportProcess constructor creates the work directory
        // and file name before the task is submitted.
        setHeight(220, Unit.PIXELS);
        super.runProgress(new ExportProcess(this, parameter));
    }

    @Override
    protected void createCloseButton() {
        // Unlike the base button, this one is not hidden, so the export can be cancelled while it
        // runs.
        closeButton = createCancelButton();
    }

    @Override
    public void windowClose(CloseEvent e) {
        // Runs on every close through the window's close listener, so the directory holding the
        // export file does not outlive the window.
        WorkDirUtils.removeWorkDirectory(tmpWorkDir);
        super.windowClose(e);
    }

    private Button createCancelButton() {
        listener = new CancelListener();
        return CommonButtons.closeButton(listener);
    }

    private final class CancelListener implements Button.ClickListener {
        private static final long serialVersionUID = -6025433771700261946L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // shutdownNow interrupts the worker; the exporter is read once into a local so the
            // null check and the cancel call see the same value.
            executor.shutdownNow();
            BasicExporter currentExporter = exporter;
            if (currentExporter != null) {
                currentExporter.cancel();
            }
            close();
        }
    }

    private final class ExportProcess extends AbstractProcess {

        private FilesProvider filesProvider;
        private BasicExporter.FileType fileType;

        ExportProcess(ProcessHandler processHandler, ExportParameter parameterObject) {
            super(processHandler, parameterObject.getSc(), UI.getCurrent());
            this.filesProvider = parameterObject.getFilesProvider();
            this.fileType = parameterObject.getFileType();
            initData(parameterObject.getFilePrefix());
        }

        private void initData(String filePrefix) {
            tmpWorkDir = WorkDirUtils.createNewWorkDirectory();
            // The prefix is appended directly to the work directory path, followed by a time stamp
            // and the extension for the chosen file type.
            finalFilename = FileName.name(tmpWorkDir + filePrefix)
                    .time()
                    .ext(BasicExporter.getFileExtension(this.fileType))
                    .get();
        }

        @Override
        protected void preProcess() {
            // Not needed
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            filesProvider.setProcessProgressListener(listener);
            exporter = new BasicExporter(fileType);
            exporter.addFilesProvider(filesProvider);
            exporter.exportToFile(Paths.get(getFinalFilename()));
            listener.processIsFinished(Messages.message("export.finished"));
            // Runs on the worker thread only after exportToFile returns, so the download offers a
            // complete file.
            changeBtnToDownload();
        }

        @Override
        protected void postProcess() {
            // Not needed
        }

        private void changeBtnToDownload() {
            OnDemandFileDownloader.OnDemandStreamResource res = new OnDemandFileDownloader.OnDemandStreamResource() {
                private static final long serialVersionUID = -8117852317998985494L;

                @Override
                public InputStream getStream() {
                    try {
                        // Opened each time a download is requested; on failure the error is logged
                        // and shown, and null is returned instead of a stream.
                        return new DeleteOnCloseFileInputStream(getFinalFilename());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        Notification.show(Messages.message("common.error"), Messages.message("export.error"),
                                Notification.Type.ERROR_MESSAGE);
                        return null;
                    }
                }

                @Override
                public String getFilename() {
                    return WorkDirUtils.getFilenameFromFullPath(getFinalFilename());
                }
            };

            repaint(() -> {
                final FileDownloader fd = new OnDemandFileDownloader(res);

                // Removing the cancel listener keeps a click from closing the window, which would
                // delete the work directory; disable-on-click stops the same file from being
                // requested again.
                closeButton.removeClickListener(listener);
                closeButton.setCaption(Messages.message("export.downloadFile"));
                closeButton.setDisableOnClick(true);

                fd.extend(closeButton);
            });

        }

        private String getFinalFilename() {
            // Logs the path at info level on every call, including each download request.
            log.info(finalFilename);
            return finalFilename;
        }

    }

}
