/*
 * Holds one removal outcome as a flat, immutable record. It stores a status, the parameter's code,
 * profile, region and version read from a ParameterIdentifier when built, and an optional message;
 * Lombok generates the getters and toString.
 */
package pl.dormezo.mpp.imports.parameter;

import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;

/**
 * Result of marking one parameter to delete.
 */
@Getter
@ToString
public class ParameterRemovalResult {
    private final GeneralImportStatus status;
    private final String parameterCode;
    private final String profileCode;
    private final String regionCode;
    private final String version;
    private final String message;

    public ParameterRemovalResult(GeneralImportStatus status, ParameterIdentifier parameter) {
        // Leaves the message null when none is given.
        this(status, parameter, null);
    }

    public ParameterRemovalResult(GeneralImportStatus status, ParameterIdentifier parameter, String message) {
        this.status = status;
        // The identifier is read only here and is not kept. A null identifier throws
        // NullPointerException.
        this.parameterCode = parameter.getParameterCode();
        this.profileCode = parameter.getProfileCode();
        this.regionCode = parameter.getRegionCode();
        this.version = parameter.getVersion();
        this.message = message;
    }
}
