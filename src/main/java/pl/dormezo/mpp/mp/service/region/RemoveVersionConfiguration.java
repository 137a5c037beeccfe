/*
 * Immutable holder for one region removal: the region id, the profile code, the per-version
 * statistics, and the controller passed on to version removal.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
class RemoveVersionConfiguration {
    private final int regionId;
    private final String currentProfileCode;
    private final List<RegionVersionStatistics> regionVersionStatistics;
    private final RegionVersionRemovingController controller;
}
