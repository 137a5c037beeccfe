/*
 * Acts on the user's answer to a region-removal prompt using a prepared
 * RemoveVersionConfiguration. On confirmation it removes the listed versions with their elements.
 * It then evicts each version from the cache and removes schedules per region, and finally removes
 * the region itself. On refusal it only logs a warning.
 */
package pl.dormezo.mpp.mp.service.region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

public class RemoveRegionProcessHandler implements ProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(RemoveRegionProcessHandler.class);

    private RegionService regionService;
    private VersionCacheManager versionCacheManager;
    private RemoveVersionConfiguration removeVersionConfiguration;

    RemoveRegionProcessHandler(RegionService regionService, VersionCacheManager versionCacheManager, RemoveVersionConfiguration removeVersionConfiguration) {
        this.regionService = regionService;
        this.versionCacheManager = versionCacheManager;
        this.removeVersionConfiguration = removeVersionConfiguration;
    }

    @Override
    public void handleProcess(boolean removeConfirmed) {
        // The order matters: versions and their elements go first, then cache entries and
        // schedules, and the region is removed last.
        if (removeConfirmed) {
            regionService.removeRegionVersionsWithElements(removeVersionConfiguration.getRegionVersionStatistics(), removeVersionConfiguration.getController(), removeVersionConfiguration.getCurrentProfileCode());
            for (RegionVersionStatistics regionVersionStatistics : removeVersionConfiguration.getRegionVersionStatistics()) {
                versionCacheManager.remove(regionVersionStatistics.getVersionId());
                // This runs once per statistics entry using that entry's region id, so the same
                // region's schedules are removed again for each of its versions.
                regionService.removeAttachedSchedules(regionVersionStatistics.getRegionId());
            }
            versionCacheManager.logVidCache();
            regionService.removeRegionBy(removeVersionConfiguration.getRegionId(), removeVersionConfiguration.getCurrentProfileCode());
        } else {
            log.warn("removing region stopped by user");
        }
    }
}
