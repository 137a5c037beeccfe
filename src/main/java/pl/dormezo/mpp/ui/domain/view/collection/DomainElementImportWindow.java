/*
 * Imports domain elements as CSV lines into the given element component, taken either from a paste
 * area or from an uploaded file. The mass importer is built before the content, and
 * `processImport` casts it back to `CSVDomainElementImporter` to feed it lines. The inner upload
 * listener writes the upload into a fresh work directory and starts the import with that file
 * path. Closing the window stops the import executor.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.google.common.io.Files;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.FileUploadListener;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.DomainElementImportResultProvider;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultComponentsProvider;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;
import pl.dormezo.mpp.utils.WorkDirUtils;

class DomainElementImportWindow extends AbstractFileImporterProgressWindow implements UploadedFileImporter {

    private static final Logger log = LoggerFactory.getLogger(DomainElementImportWindow.class);
    private TextArea pasteTextArea;
    private DomainCollectionElementComponent elementComponent;

    DomainElementImportWindow(DomainCollectionElementComponent elementComponent, String caption) {
        super(caption);
        this.elementComponent = elementComponent;
        changeSize(400);
    }

    @Override
    protected void initProgressContent() {
        // The importer is set before `initContent`, and `initMassImporter` always returns a
        // `CSVDomainElementImporter`, which the casts in `processImport` rely on.
        importer = initMassImporter();
        initContent();
        addCloseListener(event -> {
            // `shutdownNow` interrupts a running import rather than waiting for it.
            importExecutor.shutdownNow();
        });
    }

    @Override
    protected void initBrowseFileContent() {
        pasteTextArea = createPasteTextArea();
        content.addComponent(pasteTextArea);

        Label separationLabel = createSeparationLabel();
        content.addComponent(separationLabel);

        content.addComponent(initUploadPopup(new FileListener(), "domainElementFileImporter"));
        setContent(content);
    }

    private TextArea createPasteTextArea() {
        TextArea textArea =
                new TextArea(Messages.message("domain.view.collection.addFromCsv.dialog.textarea.caption"));
        textArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        textArea.setHeight(200, Sizeable.Unit.PIXELS);
        return textArea;
    }

    private Label createSeparationLabel() {
        return new Label(Messages.message("domain.view.collection.addFromCsv.dialog.option.label"));
    }

    @Override
    protected ImportResultComponentsProvider getImportResultComponentProvider() {
        return new DomainElementImportResultProvider();
    }

    @Override
    protected MassImporter initMassImporter() {
        return new CSVDomainElementImporter(elementComponent);
    }

    @Override
    protected void processImport() throws IOException {
        String pastedElements = pasteTextArea.getValue();

        // Pasted text takes precedence. Only when the area is empty is the file named by
        // `uploadedFilename` read, using the platform default charset.
        if (StringUtils.isEmpty(pastedElements)) {
            ((CSVDomainElementImporter) importer).importElements(
                    Files.readLines(new File(uploadedFilename), Charset.defaultCharset()));
        } else {
            ((CSVDomainElementImporter) importer).importElements(Arrays.asList(pastedElements.split("\\r?\\n")));
        }
    }

    @Override
    protected String buttonImportMessage() {
        return Messages.message("common.import.imperative");
    }

    private class FileListener implements FileUploadListener {

        /**
         * Set in `receiveUpload` and read in `uploadSucceeded`. It is joined to the file name
         * without a separator, so the write path and the import path are the same string.
         */
        private String tmpWorkDirectory;

        @Override
        public void uploadSucceeded(Upload.SucceededEvent event) {
            try {
                if (StringUtils.isNotEmpty(event.getFilename())) {
                    // `getName` strips any client directory part, e.g. "C:\\in\\data.csv" becomes
                    // "data.csv", matching the name used when writing.
                    startImport(tmpWorkDirectory + FilenameUtils.getName(event.getFilename()));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                Notification.show(Messages.message("import.error.fileError"), Notification.Type.ERROR_MESSAGE);
            }
        }

        @Override
        public OutputStream receiveUpload(String filename, String mimeType) {
            // With no file chosen, the import starts with a null file and the upload bytes are
            // discarded.
            if (StringUtils.isEmpty(filename)) {
                startImport(null);
                return NullOutputStream.NULL_OUTPUT_STREAM;
            }

            tmpWorkDirectory = WorkDirUtils.createNewWorkDirectory();
            try {
                return new FileOutputStream(tmpWorkDirectory + FilenameUtils.getName(filename));
            } catch (FileNotFoundException e) {
                log.info(e.getMessage(), e);
                return NullOutputStream.NULL_OUTPUT_STREAM;
            }
        }
    }
}
