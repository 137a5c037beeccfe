/*
 * Base for importers of an uploaded xlsx file or a zip of xlsx files. It holds the uploaded path,
 * the shared ImportStatus, the result handler and the validation level. At GLOBAL level only,
 * validatedZip checks a zip up front: each file entry goes through isFileValid, which rejects
 * wrong suffixes and macOS metadata entries before calling the subclass format check. Results go
 * into importStatus as per-file statuses and a positive-validation counter. Subclasses provide
 * processUploadedFile, the format check and the progress update, and may widen the allowed
 * suffixes or forbid zips.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.rights.MissingRightsException;

public abstract class AbstractImporter {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Katalog dodawany do archiwów przez system macOS; pliki w nim są pomijane przy imporcie.
     */
    protected static final String SKIPPED_DIR = "__MACOSX";
    /**
     * Compared case-sensitively, so a name ending in ".XLSX" is rejected.
     */
    protected static final String CORRECT_SUFIX = ".xlsx";

    protected String uploadedFilename;
    protected ImportStatus importStatus;
    protected ImportResultHandler handler;
    /**
     * Decides where validation happens. GLOBAL validates the whole upload before processing, and
     * BEFORE_FILE_PROCESSING validates each zip entry just before it is imported.
     * BEFORE_FILE_IMPORT triggers none of the checks here.
     */
    protected final ValidationLevel validationLevel;
    
    public AbstractImporter(String uploadedFilename, ImportStatus importStatus, ImportResultHandler handler,
            ValidationLevel validationLevel) {
        this.uploadedFilename = uploadedFilename;
        this.importStatus = importStatus;
        this.handler = handler;
        this.validationLevel = validationLevel;
    }
    
    public abstract void processUploadedFile() throws MissingRightsException;
    
    /**
     * Sprawdza, czy plik ma niepoprawny format.
     *
     * @param stream  input do pliku
     * @param filename plik źródłowy
     * @return true, jeżeli format pliku jest niepoprawny
     */
    protected abstract boolean isIncorrectFileFormat(InputStream stream, String filename);
    
    /**
     * Dokonaj aktualizacja statusu walidacji
     *
     * @param current bieżący plik
     * @param total całkowita liczba plików
     * @param filename nazwa pliku.
     */
    protected abstract void updateStatusDuringValidation(int current, int total, String filename);

    private void conditionallyUpdateCounter() {
        // Only GLOBAL validation counts passes one by one; at other levels AbstractMassImporter
        // sets the count in bulk before processing.
        if (validationLevel == ValidationLevel.GLOBAL) {
            importStatus.addPositiveValidation();
        }
    }

    /**
     * Dokonuje walidacji pliku zip. Pliki sprawdzane są ze składnia xlsx.
     * @throws IOException
     */
    protected boolean validatedZip() throws IOException {
        // A rejected zip gets a single ERROR status under the uploaded file name, and nothing
        // inside it is read.
        if (!canProcessZipFile()) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(uploadedFilename, Messages.message(
                    "import.incorrectFileType"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
            return false;
        }

        // Other levels defer the per-file checks, so the zip is accepted here without opening it.
        if (validationLevel != ValidationLevel.GLOBAL) {
            return true;
        }

        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int howManyEntries = zipFile.size();
            // Counts from 1 over all entries, directories included, so progress runs from 1 of n
            // to n of n.
            int active = 1;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();
                updateStatusDuringValidation(active++, howManyEntries, filename);

                if (!entry.isDirectory()) {
                    try(InputStream stream = zipFile.getInputStream(entry)) {
                        isFileValid(stream, filename);
                    }
                }
            }
        }

        // Whether the zip passes depends on importStatus's overall result, not on the outcome of
        // any single entry.
        return importStatus.isSomethingCorrect();
    }

    private boolean isValid(InputStream stream, String filename) {
        // The suffix keeps the dot: "data/roles.xlsx" gives ".xlsx", a name without a dot gives an
        // empty suffix that never matches, and "a.b/c" gives ".b/c".
        int dotIndex = filename.lastIndexOf('.');
        String fileSuffix = dotIndex < 0 ? "" : filename.substring(dotIndex);

        if (!getCorrectSuffixes(Collections.emptySet()).contains(fileSuffix)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                    Messages.message("import.incorrectFileType"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
            return false;
        }
        // Checked after the suffix, so "__MACOSX/._roles.xlsx" passes the suffix test and is
        // rejected here as a skipped directory.
        if (filename.contains(SKIPPED_DIR)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                    Messages.message("import.skippedDirectory"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
            return false;
        }
        // Reached only for allowed names; only the subclass check reads the stream.
        return !isIncorrectFileFormat(stream, filename);
    }

    /**
     * Sprawdza zgodność plików.
     */
    protected boolean isFileValid(InputStream stream, String filename) {
        boolean result = false;

        if (isValid(stream, filename)) {
            conditionallyUpdateCounter();
            result = true;
        }

        return result;
    }

    /**
     * Metoda zwraca poprawne sufixy plików, rozszerzone o podane dodatkowe sufixy.
     */
    protected Set<String> getCorrectSuffixes(Set<String> additionalSuffixes) {
        // A new set on each call, so the caller may change it; ".xlsx" is always included.
        Set<String> correctSuffixes = new HashSet<>();
        correctSuffixes.add(CORRECT_SUFIX);
        if (!additionalSuffixes.isEmpty()) {
            correctSuffixes.addAll(additionalSuffixes);
        }
        return correctSuffixes;
    }

    /**
     * Metoda zwraca prawda, jeżeli plik zip jest dozwolony do importu.
     *
     * @return czy plik może być zimportowany
     */
    protected boolean canProcessZipFile() {
        return true;
    }

    /**
     * Zwraca stan zaimportowanych plików.
     */
    public List<ImportStatus.FileImportStatus> getImportFileStatus() {
        return importStatus.getFilesStatus();
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    public enum ValidationLevel {
        GLOBAL, BEFORE_FILE_PROCESSING, BEFORE_FILE_IMPORT
    }
}
