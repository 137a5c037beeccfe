package pl.dormezo.mpp.imports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Container for importing result.
 */
@Data
public class ImportResult {
    @JsonProperty("importStatus")
    protected GeneralImportStatus importStatus;
    protected List<String> message = new ArrayList<>();
    /**
     * Starts at 1, so each result counts as one import.
     */
    protected int importCounter = 1;

    public ImportResult() {
    }

    public ImportResult(GeneralImportStatus importStatus) {
        this.importStatus = importStatus;
    }

    @JsonIgnore
    public boolean isOk() {
        return GeneralImportStatus.OK == importStatus;
    }

    /**
     * A null collection leaves the status unchanged. Otherwise each result's status is folded in,
     * in order, using the escalation rule below.
     */
    public void setImportStatus(Collection<? extends ImportResult> results) {
        if (results != null) {
            results.forEach(result -> setImportStatus(result.importStatus));
        }
    }

    @JsonIgnore
    public void setImportStatus(GeneralImportStatus importStatus) {
        if (this.importStatus == GeneralImportStatus.OK && importStatus != GeneralImportStatus.OK) {
            this.importStatus = importStatus;
        }
        if (this.importStatus == GeneralImportStatus.WARNING && importStatus == GeneralImportStatus.ERROR) {
            this.importStatus = importStatus;
        }
    }

    /**
     * One message will be returned in one row.
     *
     * @return returns all registered messages
     */
    public String getMessage() {
        // Returns null when there are no messages. A single message comes back unchanged, and
        // several are joined with the platform line separator.
        if (message.isEmpty()) {
            return null;
        } else if (message.size() == 1) {
            return message.get(0);
        }

        return getMessage(System.lineSeparator());
    }

    /**
     * Add new message to list of messages.
     *
     * @param message will be addet as a new entry in message list.
     */
    public void setMessage(String message) {
        // Null and empty messages are dropped, but whitespace-only messages are kept.
        if (StringUtils.isNoneEmpty(message)) {
            this.message.add(message);
        }
    }

    /**
     * Allow to return messages with custom delimiter between them.
     *
     * @param delimiter use to pattern list of messages
     * @return message list with predefined form.
     */
    public String getMessage(String delimiter) {
        // An empty list gives "" here, unlike getMessage(), which returns null.
        StringJoiner joiner = new StringJoiner(delimiter);
        for (String msg : message) {
            joiner.add(msg);
        }
        return joiner.toString();
    }

    @JsonIgnore
    public int getInvalidCounter() {
        // Returns 1 for WARNING, ERROR, PUBLISHED and null, and 0 only for OK and SKIP.
        return (importStatus != GeneralImportStatus.OK && importStatus != GeneralImportStatus.SKIP) ? 1 : 0;
    }

    public enum ImportAction {
        IMPORT, REMOVAL
    }
}
