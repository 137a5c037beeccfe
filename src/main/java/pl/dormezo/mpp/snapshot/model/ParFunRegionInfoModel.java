/*
 * Immutable value naming a profile, a region and a version number. Equality and toString cover all
 * three fields.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public final class ParFunRegionInfoModel {
    private final String profileCode;
    private final String regionCode;
    private final String versionNumber;

    /**
     * Builds region info whose versionNumber is null.
     */
    public static ParFunRegionInfoModel createModelWithNullVersionNumber(String profileCode, String regionCode) {
        return new ParFunRegionInfoModel(profileCode, regionCode, null);
    }

    public String getProfileCode() {
        return profileCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
