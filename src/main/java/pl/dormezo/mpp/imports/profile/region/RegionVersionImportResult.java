/*
 * Records the outcome of importing one region version: a GeneralImportStatus plus the profile code
 * and region code, and the version when one is known. The two constructors that take a
 * RegionVersionIdentifier chain down to the RegionIdentifier one. That constructor calls the
 * ImportResult constructor and stores the message. The version is assigned only after the chained
 * call returns, so it stays null when the result is built from a RegionIdentifier alone.
 */
package pl.dormezo.mpp.imports.profile.region;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RegionVersionImportResult extends ImportResult {
    @Getter
    private final String profileCode;
    @Getter
    private final String regionCode;
    @Getter
    private String version;

    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier) {
        this(importStatus, regionVersionIdentifier, null);
    }

    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier,
                                     String message) {
        this(importStatus, regionVersionIdentifier.getRegionIdentifier(), message);
        this.version = regionVersionIdentifier.getVersion();
    }

    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.profileCode = regionIdentifier.getProfileCode();
        this.regionCode = regionIdentifier.getRegionCode();
        setMessage(message);
    }

    /**
     * True for both ERROR and WARNING, while isOk accepts only OK, so a WARNING result is both an
     * error-or-warning and not ok.
     */
    public boolean isErrorOrWarning() {
        return importStatus == GeneralImportStatus.ERROR || importStatus == GeneralImportStatus.WARNING;
    }

    @Override
    public boolean isOk() {
        return importStatus == GeneralImportStatus.OK;
    }

    boolean isNotOk() {
        return !isOk();
    }
}
