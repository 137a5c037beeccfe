/*
 * Holds the outcome of importing or removing one function in one region version. It copies the
 * code, profile code, region code and version out of a FunctionIdentifier. Lombok generates the
 * getters and includes the parent's fields in toString, equals and hashCode, and a custom Jackson
 * deserializer rebuilds it.
 */
package pl.dormezo.mpp.imports.function;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.domain.history.jackson.FunctionImportResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;

/**
 * Result of importing (or removing) one function or flow in one region version.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = FunctionImportResultDeserializer.class)
public class FunctionImportResult extends ImportResult {
    private String functionCode;
    private String profileCode;
    private String regionCode;
    private String version;
    private ImportAction action;
    /**
     * This stays null unless withPath is called after construction.
     */
    private String path;
    private FunctionLogLevel logLevel;

    /**
     * The shorter constructors pass null for the message and the log level.
     */
    public FunctionImportResult(GeneralImportStatus status, ImportAction action, FunctionIdentifier function) {
        this(status, action, function, null, null);
    }

    public FunctionImportResult(GeneralImportStatus status, ImportAction action, FunctionIdentifier function, String message) {
        this(status, action, function, message, null);
    }

    public FunctionImportResult(GeneralImportStatus status, ImportAction action, FunctionIdentifier function, String message,
                                FunctionLogLevel logLevel) {
        super(status);
        this.functionCode = function.getFunctionCode();
        this.profileCode = function.getProfileCode();
        this.regionCode = function.getRegionCode();
        this.version = function.getVersion();
        this.action = action;
        this.logLevel = logLevel;
        // The message is stored through the parent's setter, not in a field of this class.
        setMessage(message);
    }

    /**
     * Changes this instance and returns it, so the call can be chained onto a constructor, as in
     * new FunctionImportResult(...).withPath(p).
     */
    public FunctionImportResult withPath(String path) {
        this.path = path;
        return this;
    }
}
