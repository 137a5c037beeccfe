/*
 * Holds two region version numbers, where the switched version falls back to the visible one.
 */
package pl.dormezo.mpp.mp.api.dto.region;

public final class RegionVersionCacheDto {
    private final Integer switchedVersion;
    private final Integer visibleVersion;

    public RegionVersionCacheDto(Integer userVersion, Integer visibleVersion) {
        // Example: (null, 5) gives switched 5, while (3, 5) gives switched 3.
        this.switchedVersion = userVersion == null ? visibleVersion : userVersion;
        this.visibleVersion = visibleVersion;
    }

    public Integer getSwitchedVersion() {
        return switchedVersion;
    }

    public Integer getVisibleVersion() {
        return visibleVersion;
    }
}
