/*
 * Collects the result of an import run: one FileImportStatus per processed entry, plus counters
 * that are updated as each status is added. It also holds warnings, an exception, a finished flag
 * and an interrupted flag that importers poll between rows. Progress counters for how many items
 * to run and how many have run are set and read by callers. A row cursor starts at startRow and is
 * reset every time a status is added, so row numbering restarts for each recorded entry.
 */
package pl.dormezo.mpp.imports;

import io.oblevik.runtime.exception.ImportException;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Zawiera informację o poprawności przeprowadzonego importu do systemu:
 * <ul>
 * <li>ile plików się udało zaimplementować</li>
 * <li>ile plików się <b>nie</b> udało zaimplementować</li>
 * </ul>
 * <p>
 * Class are similar to {@link ImportResult}
 */
public class ImportStatus {
    private List<String> warnings = new ArrayList<>();
    private ImportException exception;
    private boolean finished = false;
    private List<FileImportStatus> filesStatus = new ArrayList<>();
    /**
     * Counts statuses whose succeed flag is true, which includes skipped and warning entries,
     * since their factories set succeed to true.
     */
    private int succeededCount;
    private int skippedCount;
    /**
     * Gets one name per ERROR status, so a file with several failures appears several times.
     */
    private List<String> filesWithErrors = new ArrayList<>();
    private int withPositiveValidation;
    private boolean interrupted;
    private int howManyToExecute;
    private int howManyExecuted;
    /**
     * Base value that the row cursor returns to on every reset.
     */
    private int startRow;
    private int currentFileRow;

    public boolean isSomethingWrong() {
        return !filesWithErrors.isEmpty();
    }

    public void addWarning(String warning) {
        this.warnings.add(warning);
    }

    /**
     * The three checks are independent. A skipped status raises both succeededCount and
     * skippedCount, and an ERROR status built with succeed true raises succeededCount while also
     * adding its filename to filesWithErrors.
     */
    public void addFileStatus(FileImportStatus fileStatus) {
        this.filesStatus.add(fileStatus);
        if (fileStatus.isSucceed()) {
            this.succeededCount++;
        }
        if (fileStatus.getStatus() == FileImportStatus.Status.SKIP) {
            this.skippedCount++;
        }
        if (fileStatus.getStatus() == FileImportStatus.Status.ERROR) {
            filesWithErrors.add(fileStatus.getFilename());
        }
        resetCurrentFileRow();
    }

    void setStartRow(int startRow) {
        this.startRow = startRow;
        resetCurrentFileRow();
    }

    /**
     * Returns the value before incrementing: with startRow 1, the first call returns 1 and leaves
     * the cursor at 2.
     */
    int incrementCurrentFileRow() {
        return currentFileRow++;
    }

    private void resetCurrentFileRow() {
        this.currentFileRow = startRow;
    }

    public int getTotalCount() {
        return filesStatus.size();
    }

    public void addPositiveValidation() {
        this.withPositiveValidation++;
    }

    boolean isSomethingCorrect() {
        return withPositiveValidation > 0;
    }

    public void addAll(Iterable<ImportStatus.FileImportStatus> statuses) {
        statuses.forEach(this::addFileStatus);
    }

    /**
     * Joins the faultInfo of every ERROR entry for the name with no separator. Stored names have
     * their path removed, so a full path will not match. A blank name gives an empty string.
     */
    public String getErrors(String filename) {
        if (StringUtils.isBlank(filename)) {
            return StringUtils.EMPTY;
        }
        StringBuilder result = new StringBuilder();
        for (FileImportStatus fileImportStatus : filesStatus) {
            if (filename.equals(fileImportStatus.getFilename()) && fileImportStatus.status == FileImportStatus.Status.ERROR) {
                result.append(fileImportStatus.getFaultInfo());
            }
        }
        return result.toString();
    }

    public void incrementHowManyExecuted() {
        howManyExecuted++;
    }

    public void resetHowManyToExecute() {
        howManyToExecute = 0;
    }

    public void resetHowManyExecuted() {
        howManyExecuted = 0;
    }

    public void clearWarnings() {
        warnings.clear();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Compares against path-stripped names, so pass the bare filename.
     */
    public boolean fileIsValid(String filename) {
        return !filesWithErrors.contains(filename);
    }

    /**
     * @return number of registered error entries.
     */
    public int getErrorsCount() {
        // Counts error entries, not distinct files, because filesWithErrors can hold duplicates.
        return filesWithErrors.size();
    }

    /**
     * Removes failed file statuses and clears the list of files with errors.
     */
    public void clearErrors() {
        // Only entries whose succeed flag is false are removed, so ERROR entries built with
        // succeed true stay. succeededCount and skippedCount are left unchanged.
        filesStatus.removeIf(file -> !file.isSucceed());

        this.filesWithErrors.clear();
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public ImportException getException() {
        return exception;
    }

    public boolean isFinished() {
        return finished;
    }

    public List<FileImportStatus> getFilesStatus() {
        return filesStatus;
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getWithPositiveValidation() {
        return withPositiveValidation;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public int getHowManyToExecute() {
        return howManyToExecute;
    }

    public int getHowManyExecuted() {
        return howManyExecuted;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getCurrentFileRow() {
        return currentFileRow;
    }

    public void setException(ImportException ex) {
        this.exception = ex;
    }

    public void setFinished(boolean value) {
        this.finished = value;
    }

    public void setWithPositiveValidation(int withPositiveValidation) {
        this.withPositiveValidation = withPositiveValidation;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void setHowManyToExecute(int howMany) {
        this.howManyToExecute = howMany;
    }

    /**
     * Equality compares all fields, so two identical statuses added separately are equal but both
     * still count.
     */
    @Getter
    @EqualsAndHashCode
    public static class FileImportStatus {
        private String filename;
        private String code;
        private boolean succeed;
        private Throwable faultCause;
        private String faultInfo;
        private final Phase phase;
        private final Status status;

        /**
         * Creates an entry with no filename, in the IMPORT phase with INFO status.
         */
        public FileImportStatus(boolean succeed) {
            this.succeed = succeed;
            this.phase = Phase.IMPORT;
            this.status = Status.INFO;
        }

        /**
         * Used only by createDoneImport; the status is always INFO.
         */
        private FileImportStatus(String filename, String code, boolean succeed, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.succeed = succeed;
            this.phase = phase;
            this.status = Status.INFO;
        }

        /**
         * Used by createFailedImport; the entry always has succeed false and status ERROR.
         */
        private FileImportStatus(String filename, String code, String faultInfo, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.faultInfo = faultInfo;
            this.succeed = false;
            this.phase = phase;
            this.status = Status.ERROR;
        }

        public FileImportStatus(String filename, String faultInfo, boolean succeed, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultInfo = faultInfo;
            this.succeed = succeed;
            this.phase = phase;
            this.status = status;
        }

        /**
         * The succeed flag is not set here and stays false, whatever status is passed.
         */
        public FileImportStatus(String filename, Throwable faultCause, String faultInfo, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultCause = faultCause;
            this.faultInfo = faultInfo;
            this.phase = phase;
            this.status = status;
        }

        /**
         * Skipped rows are marked succeed true, so clearErrors keeps them and they add to
         * succeededCount.
         */
        public static FileImportStatus createSkipped(String filename, String code, String message) {
            return new FileImportStatus(filename, message, true, Phase.IMPORT, Status.SKIP).withCode(code);
        }

        public static FileImportStatus createDoneImport(String filename, String code) {
            return new FileImportStatus(filename, code, true, Phase.IMPORT);
        }

        public static FileImportStatus createWarningImport(String filename, String code, String message) {
            return new FileImportStatus(filename, message, true, Phase.IMPORT, Status.WARNING).withCode(code);
        }

        public static FileImportStatus createFailedImport(String filename, String code, String message) {
            return new FileImportStatus(filename, code, message, Phase.IMPORT);
        }

        /**
         * Changes this instance and returns it, so calls can be chained after a factory.
         */
        public FileImportStatus withFaultInfo(String faultInfo) {
            this.faultInfo = faultInfo;
            return this;
        }

        public FileImportStatus withCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * Operation to extract from the given filename only the name of the file including extension.
         * The method removes all possible path elements.
         */
        private String getOnlyFileName(String filename) {
            // For example "dir/sub/a.xlsx" becomes "a.xlsx". A null or blank name is returned
            // unchanged.
            return StringUtils.isNotBlank(filename) ? FilenameUtils.getName(filename) : filename;
        }

        public enum Status {
            INFO, SKIP, WARNING, ERROR
        }

        public enum Phase {
            VALIDATION, IMPORT
        }
    }
}
