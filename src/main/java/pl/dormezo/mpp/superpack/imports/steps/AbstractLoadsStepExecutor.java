/*
 * Base for superpack import steps whose input is a zip archive at a path set beforehand with
 * setZipFileFullPath. A step first unmarshals its XML node, then opens the zip and runs an
 * importer over it. Afterwards it passes the importer's status to resolveImportStatus, which
 * either records a done file status and bumps the executed count on spImportStatus, or hands the
 * first fault message to the inherited error handling.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;

public abstract class AbstractLoadsStepExecutor<T> extends AbstractSuperpackStepExecutor<T> {

    /**
     * Must be set before readNodeAndOpenZip is called; with a null path the ZipFile constructor
     * throws NullPointerException.
     */
    protected String zipFileFullPath;

    public AbstractLoadsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    public AbstractLoadsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                                     String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    /**
     * Reads the node before the zip is opened, so the error handlers, which read nodeObject, also
     * work for a zip that cannot be opened.
     */
    protected ZipFile readNodeAndOpenZip(Node node, Class<?> nodeClass) throws JAXBException, IOException {
        nodeToObject(node, nodeClass);
        return new ZipFile(zipFileFullPath);
    }

    protected int countEntries(ZipFile zipFile) {
        // Counts every entry, directory entries included, and throws IllegalStateException if the
        // zip has already been closed.
        return zipFile.size();
    }

    private void breakOrRegisterWithSimpleFaultInfo(AbstractMassImporter importer, String stepName, ErrorType errorType) {
        String importStatusMessage = getImportStatusMessage(importer);
        breakOrOnlyRegisterWithSystemException(errorType, stepName, importStatusMessage);
    }

    private String getImportStatusMessage(AbstractMassImporter importer) {
        // Only the first file status's fault info is used; an importer with no file statuses gives
        // an empty message.
        return importer.getImportFileStatus().stream().findFirst().map(FileImportStatus::getFaultInfo).orElse("");
    }

    void resolveImportStatus(AbstractMassImporter importer, String stepName, ErrorType errorType) {
        if (importer.getImportStatus().isSomethingWrong()) {
            breakOrRegisterWithSimpleFaultInfo(importer, stepName, errorType);
        } else {
            spImportStatus.addFileStatus(FileImportStatus.createDoneImport(stepName, ""));
            spImportStatus.incrementHowManyExecuted();
        }
    }

    public void setZipFileFullPath(String zipFileFullPath) {
        this.zipFileFullPath = zipFileFullPath;
    }

}
