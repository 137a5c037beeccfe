/*
 * Pairs a region code with its user versions. The list reference is stored and returned as given,
 * with no copy.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

public class UserRegionVersionsDto {
    private String regionCode;
    private List<UserVersionDto> versions;


    public UserRegionVersionsDto(String regionCode, List<UserVersionDto> versions) {
        this.regionCode = regionCode;
        this.versions = versions;

    }

    public String getRegionCode() {
        return regionCode;
    }

    public List<UserVersionDto> getVersions() {
        return versions;
    }
}
