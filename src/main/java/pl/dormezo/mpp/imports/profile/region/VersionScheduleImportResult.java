/*
 * Holds the outcome of importing a version schedule: a status, the region identifier, an optional
 * version and a message. Profile and region codes are not stored separately but read through the
 * current regionIdentifier. Because it is settable, they follow any later setRegionIdentifier call
 * and throw NullPointerException if it is null. Equality is generated with callSuper false, so it
 * compares only the identifier and version and ignores inherited fields such as the status.
 */
package pl.dormezo.mpp.imports.profile.region;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@ToString
@EqualsAndHashCode(callSuper = false)
public class VersionScheduleImportResult extends ImportResult {

    @Getter
    @Setter
    private RegionIdentifier regionIdentifier;
    @Getter
    @Setter
    private String version;

    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.regionIdentifier = regionIdentifier;
        setMessage(message);
    }

    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier) {
        this(importStatus, regionVersionIdentifier, null);
    }

    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier,
                                       String message) {
        // The region-level constructor stores the identifier and message first; the version is
        // then added from the versioned identifier.
        this(importStatus, regionVersionIdentifier.getRegionIdentifier(), message);
        this.version = regionVersionIdentifier.getVersion();
        setMessage(message);
    }

    public String getProfileCode() {
        return regionIdentifier.getProfileCode();
    }

    public String getRegionCode(){
        return regionIdentifier.getRegionCode();
    }

    /**
     * OK and SKIP both count as zero invalid entries; any other status, such as ERROR or WARNING,
     * counts as exactly one.
     */
    @Override
    public int getInvalidCounter() {
        return (importStatus == GeneralImportStatus.OK || importStatus == GeneralImportStatus.SKIP) ? 0 : 1;
    }
}
