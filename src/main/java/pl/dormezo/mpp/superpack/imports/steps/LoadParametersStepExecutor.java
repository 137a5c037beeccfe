/*
 * Imports parameter files from the zip archive named by a superpack node. Each non-directory entry
 * is handed to one shared Excel parameter importer, together with the node's file value and the
 * current profile code, and each file's progress is reported. The importer records errors on the
 * shared spImportStatus, so the loop finds them by comparing counts and reports them per entry
 * through onBusinessError. When the loop ends, finishZipImport receives the archive path and the
 * step is marked finished. An ImportException, JAXBException or IOException raised in the try
 * block is routed through onSystemError instead.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.excel.ExcelImportProperties;
import pl.dormezo.mpp.imports.parameter.excel.ExcelZipFileParameterImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * @see pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.LoadParams
 */
@Slf4j
public class LoadParametersStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadParams> {

    public static final String STEP_NAME = "loadParams";

    public LoadParametersStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
            IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try (ZipFile zipFile = this.readNodeAndOpenZip(node, MppPack.LoadParams.class)) {
            // Counted once before the loop and passed as the total with every progress event.
            int totalFiles = countEntries(zipFile);
            // One importer serves every entry, so it is built before the loop and finished once
            // after it.
            ExcelZipFileParameterImporter importer = createImporter();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // The error count is used as a baseline, so each entry's failures can be spotted and
            // reported separately.
            int errorsBefore = this.spImportStatus.getErrorsCount();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                log.info("\t parameter file={}/{}", entry.getName(), entry.getSize());
                this.progressListener.nextFile(entry.getName(), totalFiles);
                // Errors the importer finds are added to spImportStatus rather than thrown, which
                // is why the count check below is needed.
                importer.importZipEntry(zipFile, entry, this.nodeObject.getFile(), this.getCurrentProfileCode());

                // New errors for this entry are reported through the node's onBusinessError
                // setting. They are then cleared so they are not reported again with the next
                // entry.
                if (errorsBefore != this.spImportStatus.getErrorsCount()) {
                    // The collected error text for this step becomes the message of the business
                    // exception.
                    this.breakOrOnlyRegisterWithBusinessException(this.nodeObject.getOnBusinessError(), STEP_NAME, this.spImportStatus.getErrors(STEP_NAME));
                    this.spImportStatus.clearErrors();
                    // The baseline is re-read after clearing, because clearErrors changes the
                    // count the next comparison uses.
                    errorsBefore = this.spImportStatus.getErrorsCount();
                }
            }
            // This runs only after every entry has been imported. It is not reached when an
            // exception leaves the loop.
            importer.finishZipImport(this.zipFileFullPath);
            this.markFinished(STEP_NAME);
        } catch (ImportException e) {
            log.error("", e);
            // The exception's own message is passed unchanged, while the other two cases wrap
            // theirs in a message key with the node name.
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage())
            );
        }
    }

    private ExcelZipFileParameterImporter createImporter() {
        // The detail listener and spImportStatus are the step's own, so the importer's errors land
        // in the count that execute compares. The flag is true only when onSystemError is STOP.
        return new ExcelZipFileParameterImporter(
                this.serviceProvider.getExcelZipFileParameterService(),
                this.serviceProvider.getParameterExcelDataExtractor(),
                new ExcelImportProperties(this.detailProgressListener, this.spImportStatus, this.nodeObject.getOnSystemError() == ErrorType.STOP));
    }

}
