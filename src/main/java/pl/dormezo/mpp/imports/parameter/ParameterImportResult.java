/*
 * Holds the outcome of importing one parameter: its identifying codes, the status and message kept
 * by ImportResult, an optional entries result, the import action and the source file path. It is
 * built from a status and a ParameterIdentifier. withEntriesImportResult may then enrich it, and
 * the entries' status replaces the overall one. resolveImportResult finally turns it into a
 * per-file entry of an ImportStatus. getErrorMessages joins the result's own message with the
 * entries' row messages for WARNING and ERROR reports.
 */
package pl.dormezo.mpp.imports.parameter;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import pl.dormezo.mpp.utils.Messages;

import org.apache.commons.io.FilenameUtils;

import pl.dormezo.mpp.domain.history.jackson.ParameterImportResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;

/**
 * Wynik importu parametru.
 */
@JsonDeserialize(using = ParameterImportResultDeserializer.class)
public class ParameterImportResult extends ImportResult {
    /**
     * Kod parametru.
     */
    private String parameterCode;

    /**
     * Kod profilu parametru.
     */
    private String profileCode;

    /**
     * Kod regionu.
     */
    private String regionCode;

    /**
     * Wersja regionu.
     */
    private String version;

    /**
     * Wyniki importu wpisow parametru.
     */
    private ParameterEntryImportResult entriesImportResult;

    /**
     * The type of import action which lead to this result.
     */
    private ImportAction action;

    /**
     * Nazwa pliku z kodem dla którego uruchomiono import.
     */
    private String path;

    /**
     * Leaves every field of this class null.
     */
    public ParameterImportResult() {
    }

    /**
     * Message and path stay null, and the action is IMPORT.
     */
    public ParameterImportResult(GeneralImportStatus status, ParameterIdentifier parameter) {
        this(status, parameter, null, null);
    }

    public ParameterImportResult(GeneralImportStatus status, ParameterIdentifier parameter, String message) {
        this(status, parameter, message, null);
    }

    public ParameterImportResult(GeneralImportStatus status, ParameterIdentifier parameter, String message, String path) {
        this(status, parameter, message, path, ImportAction.IMPORT);
    }

    /**
     * Every shorter constructor ends here. The identifier is unpacked into four strings and no
     * reference to it is kept; a null identifier throws NullPointerException.
     */
    public ParameterImportResult(GeneralImportStatus status, ParameterIdentifier parameter, String message, String path, ImportAction action) {
        super(status);
        this.parameterCode = parameter.getParameterCode();
        this.profileCode = parameter.getProfileCode();
        this.regionCode = parameter.getRegionCode();
        this.version = parameter.getVersion();
        setMessage(message);
        this.path = path;
        this.action = action;
    }

    /**
     * Replaces the overall status with the entries' status, whatever it was before, and returns
     * this for chaining. Passing null only clears the stored entries result and keeps the current
     * status.
     */
    public ParameterImportResult withEntriesImportResult(ParameterEntryImportResult entriesImportResult) {
        this.entriesImportResult = entriesImportResult;
        if (this.entriesImportResult != null) {
            setImportStatus(entriesImportResult.getStatus());
            addIncompleteImportWarningMessage(entriesImportResult);
        }
        return this;
    }

    /**
     * The message is replaced only for a WARNING with at least one failed row; for example, two
     * failing rows give the incomplete-import text with 2. A WARNING from zero data rows without
     * errors, or any other status, keeps the current message.
     */
    private void addIncompleteImportWarningMessage(ParameterEntryImportResult entriesImportResult) {
        int skippedRows = entriesImportResult.getSkippedRowsCount();
        if (entriesImportResult.getStatus() == GeneralImportStatus.WARNING && skippedRows > 0) {
            setMessage(Messages.message("parametrization.parameters.import.warn.incompleteImport",
                    new Object[]{Integer.valueOf(skippedRows)}));
        }
    }

    /**
     * A null or empty own message is left out. Then the entries' general message and row messages
     * follow, each line ending with the separator.
     */
    public String getErrorMessages(String newLineSeparator) {
        StringBuilder sb = new StringBuilder();
        if (message != null && !message.isEmpty()) {
            sb.append(getMessage()).append(newLineSeparator);
        }
        if (entriesImportResult != null) {
            String errorMessages = entriesImportResult.getErrorMessages(newLineSeparator);
            sb.append(errorMessages);
        }
        return sb.toString();
    }

    public void resolveImportResult(ImportStatus importStatus, String filename) {
        // Only the last path segment is reported; for example, dir/p.csv gives p.csv.
        String name = FilenameUtils.getName(filename);
        switch (getImportStatus()) {
            case OK:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(name, parameterCode));
                break;
            case SKIP:
                // SKIP reports only the own message, without any row messages.
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(name, parameterCode, getMessage()));
                break;
            case WARNING:
                // WARNING and ERROR carry the combined messages, joined with the platform line
                // separator.
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createWarningImport(name, parameterCode, getErrorMessages(System.lineSeparator())));
                break;
            case ERROR:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(name, parameterCode, getErrorMessages(System.lineSeparator())));
                break;
            // Reached for any other GeneralImportStatus value; a null status already fails with
            // NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("unknown status:" + getImportStatus());
        }
    }

    @Override
    public String toString() {
        return "ParameterImportResult{" +
                "parameterCode='" + parameterCode + '\'' +
                ", profileCode='" + profileCode + '\'' +
                ", regionCode='" + regionCode + '\'' +
                ", version='" + version + '\'' +
                ", entriesImportResult=" + entriesImportResult +
                ", path=" + path +
                ", importStatus=" + importStatus +
                ", message='" + message + '\'' +
                ", importCounter=" + importCounter +
                '}';
    }

    /**
     * Equality takes in the superclass state through super.equals plus every field declared here,
     * and canEqual keeps the relation symmetric with subclasses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ParameterImportResult)) return false;
        final ParameterImportResult other = (ParameterImportResult) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object thisParameterCode = this.getParameterCode();
        final Object otherParameterCode = other.getParameterCode();
        if (thisParameterCode == null ? otherParameterCode != null : !thisParameterCode.equals(otherParameterCode)) return false;
        final Object thisProfileCode = this.getProfileCode();
        final Object otherProfileCode = other.getProfileCode();
        if (thisProfileCode == null ? otherProfileCode != null : !thisProfileCode.equals(otherProfileCode)) return false;
        final Object thisRegionCode = this.getRegionCode();
        final Object otherRegionCode = other.getRegionCode();
        if (thisRegionCode == null ? otherRegionCode != null : !thisRegionCode.equals(otherRegionCode)) return false;
        final Object thisVersion = this.getVersion();
        final Object otherVersion = other.getVersion();
        if (thisVersion == null ? otherVersion != null : !thisVersion.equals(otherVersion)) return false;
        final Object thisEntriesImportResult = this.getEntriesImportResult();
        final Object otherEntriesImportResult = other.getEntriesImportResult();
        if (thisEntriesImportResult == null ? otherEntriesImportResult != null : !thisEntriesImportResult.equals(otherEntriesImportResult))
            return false;
        final Object thisAction = this.getAction();
        final Object otherAction = other.getAction();
        if (thisAction == null ? otherAction != null : !thisAction.equals(otherAction)) return false;
        final Object thisPath = this.getPath();
        final Object otherPath = other.getPath();
        if (thisPath == null ? otherPath != null : !thisPath.equals(otherPath)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ParameterImportResult;
    }

    /**
     * Mirrors equals: it starts from the superclass hash and folds in each field with 59, using 43
     * for a null field.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object thisParameterCode = this.getParameterCode();
        result = result * PRIME + (thisParameterCode == null ? 43 : thisParameterCode.hashCode());
        final Object thisProfileCode = this.getProfileCode();
        result = result * PRIME + (thisProfileCode == null ? 43 : thisProfileCode.hashCode());
        final Object thisRegionCode = this.getRegionCode();
        result = result * PRIME + (thisRegionCode == null ? 43 : thisRegionCode.hashCode());
        final Object thisVersion = this.getVersion();
        result = result * PRIME + (thisVersion == null ? 43 : thisVersion.hashCode());
        final Object thisEntriesImportResult = this.getEntriesImportResult();
        result = result * PRIME + (thisEntriesImportResult == null ? 43 : thisEntriesImportResult.hashCode());
        final Object thisAction = this.getAction();
        result = result * PRIME + (thisAction == null ? 43 : thisAction.hashCode());
        final Object thisPath = this.getPath();
        result = result * PRIME + (thisPath == null ? 43 : thisPath.hashCode());
        return result;
    }

    public String getParameterCode() {
        return this.parameterCode;
    }

    public String getProfileCode() {
        return this.profileCode;
    }

    public String getRegionCode() {
        return this.regionCode;
    }

    public String getVersion() {
        return this.version;
    }

    public ParameterEntryImportResult getEntriesImportResult() {
        return this.entriesImportResult;
    }

    public ImportAction getAction() {
        return this.action;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * The only setter here, so the path can be filled in after construction.
     */
    public void setPath(final String path) {
        this.path = path;
    }
}
