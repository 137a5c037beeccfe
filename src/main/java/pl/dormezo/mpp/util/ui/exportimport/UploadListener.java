/*
 * The framework calls receiveUpload first and uploadSucceeded after the stream has been written,
 * and uploadedFilename carries the saved path between the two calls. A null path marks an empty
 * name or a file that could not be opened. In that case the bytes are discarded and an error
 * notification replaces the import.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.FileUploadListener;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Writes the upload into a new work directory and hands the file to the importer.
 */
public class UploadListener implements FileUploadListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(UploadListener.class);

    private final transient UploadedFileImporter importer;
    private String uploadedFilename;

    public UploadListener(UploadedFileImporter importer) {
        this.importer = importer;
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        // An empty name gets no file: the bytes go to a stream that discards them.
        if (StringUtils.isEmpty(filename)) {
            uploadedFilename = null;
            return NullOutputStream.NULL_OUTPUT_STREAM;
        }
        uploadedFilename = WorkDirUtils.createNewWorkDirectory() + FilenameUtils.getName(filename);
        try {
            return new FileOutputStream(uploadedFilename);
        } catch (FileNotFoundException e) {
            // The failure is logged and the upload continues into a discarding stream, so the
            // error is reported in uploadSucceeded.
            log.error(e.getMessage(), e);
            uploadedFilename = null;
            return NullOutputStream.NULL_OUTPUT_STREAM;
        }
    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        if (uploadedFilename == null) {
            Notification.show(Messages.message("import.error.fileError"), Notification.Type.ERROR_MESSAGE);
            return;
        }
        importer.startImport(uploadedFilename);
    }
}
