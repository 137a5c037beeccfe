/*
 * Identifies a function by its code, optionally narrowed by a profile, region and version held
 * together in a ParFunRegionInfoModel. Lombok generates equals, hashCode and toString over both
 * fields. Each region getter returns null when no region info is present.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

@ToString
@EqualsAndHashCode
public class FunctionIdentifier {
    @Getter
    private final String functionCode;
    private ParFunRegionInfoModel regionInfoModel;

    public FunctionIdentifier(String functionCode) {
        this.functionCode = functionCode;
    }

    public FunctionIdentifier(String functionCode, String profileCode, String regionCode, String version) {
        this.functionCode = functionCode;
        // Region info is built only when a version is given; with a null version the profile and
        // region codes are discarded.
        if (version != null)
            this.regionInfoModel = new ParFunRegionInfoModel(profileCode, regionCode, version);
    }

    public FunctionIdentifier(String functionCode, ParFunRegionInfoModel regionInfo) {
        this.functionCode = functionCode;
        this.regionInfoModel = regionInfo;
    }

    /**
     * Each of these three getters is null-safe: without region info they return null rather than
     * throwing.
     */
    public String getProfileCode() {
        return regionInfoModel == null ? null : regionInfoModel.getProfileCode();
    }

    public String getRegionCode() {
        return regionInfoModel == null ? null : regionInfoModel.getRegionCode();
    }

    public String getVersion() {
        return regionInfoModel == null ? null : regionInfoModel.getVersionNumber();
    }
}
