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
     * Leaves every field null, including action.
     */
    public ParameterImportResult() {
    }

    /**
     * The shorter constructors default message and path to null and action to IMPORT.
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
     * The parameter identifier is dereferenced, so it must not be null. The message goes through
     * the base class setter.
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
     * A non-null entries result replaces this result's status with its own, whatever the
     * constructor received. It may also replace the message with the incomplete-import warning. A
     * null argument leaves status and message unchanged.
     */
    public ParameterImportResult withEntriesImportResult(ParameterEntryImportResult entriesImportResult) {
        this.entriesImportResult = entriesImportResult;
        if (this.entriesImportResult != null) {
            setImportStatus(entriesImportResult.getStatus());
            addIncompleteImportWarningMessage(entriesImportResult);
        }
        return this;
    }

    private void addIncompleteImportWarningMessage(ParameterEntryImportResult entriesImportResult) {
        int skippedRows = entriesImportResult.getSkippedRowsCount();
        // Only a WARNING with at least one errored row triggers this. A WARNING caused by zero
        // data rows keeps the existing message. For example, errors on 3 rows produce the warning
        // with 3.
        if (entriesImportResult.getStatus() == GeneralImportStatus.WARNING && skippedRows > 0) {
            setMessage(Messages.message("parametrization.parameters.import.warn.incompleteImport",
                    new Object[]{Integer.valueOf(skippedRows)}));
        }
    }

    /**
     * This result's own message comes first unless it is null or empty, followed by the entries'
     * general message and row errors.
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

    /**
     * FilenameUtils.getName keeps only the last path segment, so "dir/a.csv" becomes "a.csv".
     * WARNING and ERROR report the full error text, SKIP only the message, and OK no text.
     */
    public void resolveImportResult(ImportStatus importStatus, String filename) {
        String name = FilenameUtils.getName(filename);
        switch (getImportStatus()) {
            case OK:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(name, parameterCode));
                break;
            case SKIP:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(name, parameterCode, getMessage()));
                break;
            case WARNING:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createWarningImport(name, parameterCode, getErrorMessages(System.lineSeparator())));
                break;
            case ERROR:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(name, parameterCode, getErrorMessages(System.lineSeparator())));
                break;
            // Any status outside these four is rejected instead of being silently recorded.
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

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ParameterImportResult)) return false;
        final ParameterImportResult other = (ParameterImportResult) o;
        // The canEqual check keeps equals symmetric with subclasses. super.equals compares the
        // base class fields before the fields below.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$parameterCode = this.getParameterCode();
        final Object other$parameterCode = other.getParameterCode();
        if (this$parameterCode == null ? other$parameterCode != null : !this$parameterCode.equals(other$parameterCode)) return false;
        final Object this$profileCode = this.getProfileCode();
        final Object other$profileCode = other.getProfileCode();
        if (this$profileCode == null ? other$profileCode != null : !this$profileCode.equals(other$profileCode)) return false;
        final Object this$regionCode = this.getRegionCode();
        final Object other$regionCode = other.getRegionCode();
        if (this$regionCode == null ? other$regionCode != null : !this$regionCode.equals(other$regionCode)) return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$entriesImportResult = this.getEntriesImportResult();
        final Object other$entriesImportResult = other.getEntriesImportResult();
        if (this$entriesImportResult == null ? other$entriesImportResult != null : !this$entriesImportResult.equals(other$entriesImportResult))
            return false;
        final Object this$action = this.getAction();
        final Object other$action = other.getAction();
        if (this$action == null ? other$action != null : !this$action.equals(other$action)) return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ParameterImportResult;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with 43 standing in for a null field.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $parameterCode = this.getParameterCode();
        result = result * PRIME + ($parameterCode == null ? 43 : $parameterCode.hashCode());
        final Object $profileCode = this.getProfileCode();
        result = result * PRIME + ($profileCode == null ? 43 : $profileCode.hashCode());
        final Object $regionCode = this.getRegionCode();
        result = result * PRIME + ($regionCode == null ? 43 : $regionCode.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $entriesImportResult = this.getEntriesImportResult();
        result = result * PRIME + ($entriesImportResult == null ? 43 : $entriesImportResult.hashCode());
        final Object $action = this.getAction();
        result = result * PRIME + ($action == null ? 43 : $action.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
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

    public void setPath(final String path) {
        this.path = path;
    }
}
