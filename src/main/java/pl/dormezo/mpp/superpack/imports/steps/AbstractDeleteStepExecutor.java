/*
 * Runs a delete step from an import pack. It reads the step description from an XML node, opens
 * the zip file at zipFileFullPath, and passes each file entry through an inner importer that
 * validates the file and builds a found list from it. Subclasses supply the step's settings and
 * importToDBAction, which receives each found list. The whole step runs inside a bound work
 * session. Node, zip and ImportException failures go to the system-error handler, and per-file
 * validation failures go to the business-error handler, each with the ErrorType the subclass
 * chooses.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.SelectImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;

public abstract class AbstractDeleteStepExecutor<T> extends AbstractLoadsStepExecutor<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractDeleteStepExecutor.class);

    public AbstractDeleteStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    /**
     * Passed to importToDBAction as deleteElementsOnList for every valid entry.
     */
    protected abstract boolean isDeleteOnListActive();

    protected abstract void nodeToObject(Node node) throws JAXBException;

    protected abstract String getStepName();

    protected abstract ErrorType getOnSystemError();

    protected abstract ErrorType getOnBusinessError();

    /**
     * Called once per valid zip entry with the entry name, the list the importer found in it and
     * the executor's own progressListener.
     */
    protected abstract void importToDBAction(String filename, List<String> foundList, boolean deleteElementsOnList, ProgressListener progressListener);

    @Override
    public void execute(Node node) {
        // delete catches its own checked exceptions, so only runtime exceptions can leave the
        // session from this lambda.
        serviceProvider.getWorkSessionBinder().executeWithBoundSession(true, () ->
                delete(node));

    }

    private void delete(Node node) {

        try {
            // Read first, because getOnSystemError and the other subclass getters depend on the
            // object read from this node, also when the zip cannot be opened.
            nodeToObject(node);
            try (ZipFile zipFile = new ZipFile(zipFileFullPath)) {
                importFile(zipFile);
            }
        } catch (ImportException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(getOnSystemError(), getStepName(), e.getMessage());

        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(getOnSystemError(), getStepName(), Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(getOnSystemError(), getStepName(), Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private void importFile(ZipFile zipFile) throws IOException {
        detailProgressListener.nextStep(0, -1);
        CodeToDeleteImporter importer = new CodeToDeleteImporter();
        // Counts only entries that fail validation; directories are skipped and never count.
        int howManyErrors = 0;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            log.info("\t {} file={}/{}", getStepName(), entry.getName(), entry.getSize());

            // The stream used for validation is closed by its try block, so importing the entry
            // opens a fresh stream from the zip.
            boolean valid = isValid(zipFile, importer, entry);
            if (valid) {
                importFile(zipFile, importer, entry);
            } else {
                howManyErrors++;
                // One importer is shared by all entries; the message is the fault info of its
                // first recorded status, or an empty string when it has none.
                String importStatusMessage = getImportStatusMessage(importer);

                breakOrOnlyRegisterWithBusinessException(getOnBusinessError(), getStepName(), importStatusMessage);
            }
        }
        // Runs once, after every entry, and only when no entry has failed.
        if (howManyErrors == 0) {
            markFinished(getStepName());
        }
    }

    private String getImportStatusMessage(CodeToDeleteImporter importer) {
        return importer.getImportFileStatus().stream().findFirst().map(ImportStatus.FileImportStatus::getFaultInfo).orElse("");
    }

    private void importFile(ZipFile zipFile, CodeToDeleteImporter importer, ZipEntry entry) throws IOException {
        try (InputStream stream = zipFile.getInputStream(entry)) {
            importer.importFile(stream, entry.getName(), isDeleteOnListActive());
        }
    }

    private boolean isValid(ZipFile zipFile, CodeToDeleteImporter importer, ZipEntry entry) throws IOException {
        try (InputStream stream = zipFile.getInputStream(entry)) {
            return importer.isCorrect(stream, entry.getName());
        }
    }

    /**
     * Adapts SelectImporter to delete files. isCorrect runs the inherited format check and logs
     * the importer's errors for that file. importFile parses the stream with importAction and then
     * hands the found list to the enclosing executor's importToDBAction.
     */
    class CodeToDeleteImporter extends SelectImporter {
        CodeToDeleteImporter() {
            super("", null);
        }

        boolean isCorrect(InputStream stream, String filename) {
            if (isIncorrectFileFormat(stream, filename)) {
                AbstractDeleteStepExecutor.log.info(importStatus.getErrors(filename));
                return false;
            }
            return true;
        }

        void importFile(InputStream stream, String filename, boolean deleteElementsOnList) {
            try {
                importAction(stream);
                AbstractDeleteStepExecutor.this.importToDBAction(filename, getFoundList(), deleteElementsOnList,
                        AbstractDeleteStepExecutor.this.progressListener);
            } catch (IOException e) {
                AbstractDeleteStepExecutor.this.spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, e, "",
                        ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
            }
        }

    }
}
