/*
 * Acts on a yes/no answer from a work-session process: on true it removes each configured region
 * version through the region service and evicts its id from the version cache; on false it only
 * logs a warning.
 */
package pl.dormezo.mpp.mp.service.region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

@AllArgsConstructor
class RemoveVersionProcessHandler implements ProcessHandler {

  private static final Logger log = LoggerFactory.getLogger(RemoveVersionProcessHandler.class);

  private RegionService regionService;
  private VersionCacheManager versionCacheManager;
  private RemoveVersionConfiguration removeVersionConfiguration;

  @Override
  public void handleProcess(boolean process) {
    if (process) {
      for (RegionVersionStatistics regionVersionStatistics : removeVersionConfiguration.getRegionVersionStatistics()) {
        regionService.removeVersionBy(regionVersionStatistics, removeVersionConfiguration.getController(), removeVersionConfiguration.getCurrentProfileCode());
        // Eviction follows the service call for the same version, so if that call throws, this id
        // stays cached and later versions are skipped.
        versionCacheManager.remove(regionVersionStatistics.getVersionId());
      }
      // Runs once after the loop, so the logged cache reflects every eviction.
      versionCacheManager.logVidCache();
    } else {
      log.warn("removing version stopped by user");
    }
  }

}
