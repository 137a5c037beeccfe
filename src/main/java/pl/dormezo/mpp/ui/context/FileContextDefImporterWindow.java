/*
 * Upload dialog for a context definition file: the given listener receives the uploaded data and
 * is told when the upload succeeds. The dialog closes when the upload finishes, and a successful
 * upload also logs the file name and shows a notification.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.SimpleUploadDialogBox;
import pl.dormezo.mpp.ui.Messages;

public class FileContextDefImporterWindow extends SimpleUploadDialogBox {

    private static final Logger log = LoggerFactory.getLogger(FileContextDefImporterWindow.class);

    private static final long serialVersionUID = 6154268003478995805L;

    FileContextDefImporterWindow(UploadContextDefListener uploadListener) {
        upload.addSucceededListener(uploadListener);
        // The listener also acts as the upload receiver, so it gets the file contents.
        upload.setReceiver(uploadListener);
        // The finished event fires on success and on failure, so the dialog closes either way.
        upload.addFinishedListener(event -> close());
        upload.addSucceededListener(event -> {
            log.debug("File {} successfully uploaded", event.getFilename());
            Notification.show(Messages.message("context.model.import.success"));
        });
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        // Set after the base configuration, so it wins over any caption the base class sets.
        setCaption(Messages.message("context.model.import.title"));
    }
}
