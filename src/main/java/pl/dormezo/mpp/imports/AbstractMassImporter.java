/*
 * Drives a mass import from the uploaded path. A name ending in ".zip" is validated as a whole and
 * then imported entry by entry; any other name is treated as one file. Validation is placed
 * according to the validation level, and the positive-validation count is set in bulk when GLOBAL
 * validation did not count it. processUploadedFile turns failures into an exception on the shared
 * ImportStatus and marks it finished only on success. handleResult then passes the status to the
 * handler, if one was given.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ooxml.POIXMLException;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;

public abstract class AbstractMassImporter extends AbstractImporter {

    public AbstractMassImporter(String uploadedFilename, ImportResultHandler handler,
                                ValidationLevel validationLevel) {
        // Creates a new ImportStatus for this import.
        this(uploadedFilename, new ImportStatus(), handler, validationLevel);
    }

    public AbstractMassImporter(String uploadedFilename, ImportStatus importStatus, ImportResultHandler handler,
                                ValidationLevel validationLevel) {
        super(uploadedFilename, importStatus, handler, validationLevel);
    }

    /**
     * Importuje pojedynczy obiekt z ZIPa - przeparsowuje i zapisuje
     *
     * @param zipFile  plik ZIP
     * @param entry    plik wewnątrz ZIPa
     * @param fileName nazwa pliku
     */
    protected abstract void importDataFromZipEntry(final ZipFile zipFile, ZipEntry entry, String fileName) throws IOException, MissingRightsException;
    
    /**
     * Importuje dane z pliku Excel do bazy
     *
     * @param fileName - pelna nazwa pliku
     */
    protected abstract void importData(String fileName) throws IOException, MissingRightsException;

    /**
     * Metoda ustawia status importu plików
     *
     * @param updateStatus nazwa bieżącego pliku lub etapu
     * @param total całkowita liczba pozycji
     */
    protected abstract void updateImportStatus(String updateStatus, int total);

    @Override
    public void processUploadedFile() throws MissingRightsException {
        try {
            validateAndProcess();
            importStatus.setFinished(true);
        } catch (MissingRightsException|PackImportOnBusinessException e) {
            // These two are rethrown unchanged. Every other failure is stored on importStatus, and
            // the method returns normally with finished left unset.
            throw e;
        } catch (ImportException ex) {
            log.error("Could not process uploaded file " + uploadedFilename, ex);
            importStatus.setException(ex);
        } catch (IOException ex) {
            String msg = Messages.message("import.inputOutputError", new Object[]{uploadedFilename});
            log.error(msg, ex);
            importStatus.setException(new ImportException(msg, ex));
        } catch (POIXMLException ex) {
            // Uses the cause's message when there is one; the new ImportException carries no
            // cause.
            String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            log.error(msg, ex);
            importStatus.setException(new ImportException(msg));
        }catch (Exception ex) {
            log.error("", ex);
            importStatus.setException(new ImportException("Could not process uploaded file " + uploadedFilename, ex));
        }
    }

    public void handleResult() {
        if (handler != null) {
            handler.handleResult(importStatus);
        }
    }

    private void validateAndProcess() throws IOException, MissingRightsException {
        // Case-sensitive, so "DATA.ZIP" is handled as a single file.
        if (uploadedFilename.endsWith(".zip")) {
            validateAndProcessZip();
        } else {
            validateAndProcessSingleFile();
        }
    }

    private void validateAndProcessSingleFile() throws IOException, MissingRightsException {
        if (validated()) {
            // Without GLOBAL validation nothing was counted, so the single file is counted as
            // passed here.
            if (validationLevel != ValidationLevel.GLOBAL) {
                importStatus.setWithPositiveValidation(1);
            }

            processSingleFile();
        }
    }

    private boolean validated() throws IOException {
        if (validationLevel != ValidationLevel.GLOBAL) {
            return true;
        }

        try (FileInputStream stream = new FileInputStream(uploadedFilename)) {
            return isFileValid(stream, uploadedFilename);
        }
    }

    private void validateAndProcessZip() throws IOException, MissingRightsException {
        // postProcessZipFile runs only when the zip passed validation and processZipFile returned
        // without throwing.
        if (validatedZip()) {
            processZipFile();
            postProcessZipFile();
        }
    }

    protected void postProcessZipFile() {
    }

    private void processSingleFile() throws IOException, MissingRightsException {
        updateImportStatus(FilenameUtils.getName(uploadedFilename), 1);
        importData(uploadedFilename);
    }

    protected void processZipFile() throws IOException, MissingRightsException {
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            if (validationLevel != ValidationLevel.GLOBAL) {
                // zipFile.size() counts directory entries too, so a zip with one folder and three
                // files sets 4.
                importStatus.setWithPositiveValidation(zipFile.size());
            }

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();

                // Directories are skipped, and each file must also pass importStatus.fileIsValid
                // by its name.
                if (!entry.isDirectory() && importStatus.fileIsValid(filename)) {
                    importEntry(zipFile, entry, filename);
                }

                // Checked after every entry, whether or not it was imported, so an interruption
                // stops the import before the next entry.
                if (importStatus.isInterrupted()) {
                    break;
                }
            }
        }
    }

    protected void importEntry(ZipFile zipFile, ZipEntry entry, String filename) throws IOException,
            MissingRightsException {
        // The total is the zip's entry count, directories included, and is the same for every
        // entry.
        int totalFiles = zipFile.size();
        updateImportStatus(FilenameUtils.getName(filename), totalFiles);

        log.debug("current file: {}", entry.getName());

        if (validatedBeforeProcessing(zipFile, entry, filename)) {
            importDataFromZipEntry(zipFile, entry, filename);
        }
    }

    private boolean validatedBeforeProcessing(ZipFile zipFile, ZipEntry entry, String filename) throws IOException {
        // Only this level validates each entry here, just before its import; an entry that fails
        // is skipped and the loop goes on.
        if (validationLevel != ValidationLevel.BEFORE_FILE_PROCESSING) {
            return true;
        }

        return isFileValid(zipFile.getInputStream(entry), filename);
    }
}
