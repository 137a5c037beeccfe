/*
 * Collects the outcome of importing the entries of one parameter: how many rows there were, how
 * many were imported, and which rows failed with which messages. Rows are counted through
 * addPositiveImportResult or setEntriesImported, and problems are recorded through addError. The
 * status, the failed-row count and the joined messages are then read back by
 * ParameterImportResult. Any recorded error moves the status to WARNING, and a zero row count
 * starts it at WARNING with a no-data message.
 */
package pl.dormezo.mpp.imports.parameter;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.imports.GeneralImportStatus;

public class ParameterEntryImportResult {
    /**
     * Starts as OK or WARNING depending on the constructor; addError and setStatus can change it
     * later.
     */
    private GeneralImportStatus status;
    private int totalEntries;
    private int entriesImported;
    /**
     * Keyed by row number, and a row appears only after its first error, so the key count is the
     * number of failed rows however many messages each row has.
     */
    private Map<Integer, Collection<ImportError>> rowToErrorsMapping = new HashMap<>();
    /**
     * General message printed before the row errors; it is set by the zero-row constructor or
     * passed in directly.
     */
    private String message;

    /**
     * A count of 0 yields WARNING plus the no-data message, and any other count yields OK with no
     * message; entriesImported starts at 0 either way.
     */
    public ParameterEntryImportResult(int totalEntries) {
        this.totalEntries = totalEntries;
        if (totalEntries == 0) {
            status = GeneralImportStatus.WARNING;
            message = Messages.message("parametrization.parameters.import.warn.noDataRows");
        } else {
            status = GeneralImportStatus.OK;
        }
    }

    /**
     * Leaves totalEntries and entriesImported at 0 and the message null.
     */
    public ParameterEntryImportResult(GeneralImportStatus status) {
        this(status, null);
    }

    public ParameterEntryImportResult(GeneralImportStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Overwrites the counter, so calling it after addPositiveImportResult discards the earlier
     * increments.
     */
    public void setEntriesImported(int entriesImported) {
        this.entriesImported = entriesImported;
    }

    public void addPositiveImportResult() {
        entriesImported++;
    }

    /**
     * Creates the row's list on first use so that several messages for one row share one key.
     * Every call forces WARNING, overriding any status set before, and leaves entriesImported
     * untouched. For example, errors on rows 3, 3 and 7 give two keys and three messages.
     */
    public void addError(int row, String message) {
        if (!rowToErrorsMapping.containsKey(row)) {
            rowToErrorsMapping.put(row, new ArrayList<>());
        }
        var importErrors = rowToErrorsMapping.get(row);
        importErrors.add(new ImportError(row, message));
        status = GeneralImportStatus.WARNING;
    }

    public boolean containsErrors(int row) {
        return rowToErrorsMapping.containsKey(row);
    }

    /**
     * Counts distinct failing rows, not messages: rows 3, 3 and 7 yield 2.
     */
    public int getSkippedRowsCount() {
        return rowToErrorsMapping.size();
    }

    /**
     * Returns null for a row with no errors, because the map holds no key for it.
     */
    public Collection<ImportError> getErrors(int row) {
        return rowToErrorsMapping.get(row);
    }

    /**
     * Puts the general message first, then each row's messages, each followed by the separator.
     * Rows come in HashMap iteration order, which is not sorted by row number. The result is an
     * empty string when there is neither a message nor an error.
     */
    public String getErrorMessages(String newLineSeparator) {
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message).append(newLineSeparator);
        }
        for (Map.Entry<Integer, Collection<ImportError>> entry : rowToErrorsMapping.entrySet()) {
            sb.append(concatenateRowErrorMessages(entry.getValue(), newLineSeparator));
        }
        return sb.toString();
    }

    private String concatenateRowErrorMessages(Collection<ImportError> errors, String newLineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (ImportError error : errors) {
            sb.append(error.getMessage()).append(newLineSeparator);
        }
        return sb.toString();
    }

    /**
     * Compares both counters, the status, the whole error map and the message. ImportError keeps
     * Object's equals, so two maps match only when their lists hold the same ImportError
     * instances.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        var that = (ParameterEntryImportResult) object;

        if (totalEntries != that.totalEntries) {
            return false;
        }
        if (entriesImported != that.entriesImported) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (rowToErrorsMapping != null
                ? !rowToErrorsMapping.equals(that.rowToErrorsMapping)
                : that.rowToErrorsMapping != null) {
            return false;
        }
        return message != null ? message.equals(that.message) : that.message == null;
    }

    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + totalEntries;
        result = 31 * result + entriesImported;
        result = 31 * result + (rowToErrorsMapping != null ? rowToErrorsMapping.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ParameterEntryImportResult{" +
                "status=" + status +
                ", totalEntries=" + totalEntries +
                ", entriesImported=" + entriesImported +
                ", rowToErrorsMapping=" + rowToErrorsMapping +
                ", message='" + message + '\'' +
                '}';
    }

    public GeneralImportStatus getStatus() {
        return status;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public int getEntriesImported() {
        return entriesImported;
    }

    public String getMessage() {
        return message;
    }

    public void setStatus(GeneralImportStatus status) {
        this.status = status;
    }


    /**
     * One message tied to one row, fixed once built.
     */
    static class ImportError {
        private final int row;
        private final String message;

        public int getRow() {
            return row;
        }

        public String getMessage() {
            return message;
        }

        public ImportError(int row, String message) {
            this.row = row;
            this.message = message;
        }
    }

}
