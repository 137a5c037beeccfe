/*
 * Reloads the region version cache on a schedule, but only between calls to start and stop;
 * enabled begins false, so runs before start do nothing.
 */
package pl.dormezo.mpp.mp.watcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.region.RegionVersionService;

@Service("versionWatcher")
public class VersionWatcher {
    private static final Logger log = LoggerFactory.getLogger(VersionWatcher.class);

    private static final int INITIAL_DELAY_SEC = 15;
    private static final int FIXED_DELAY_SEC = 8;

    private final RegionVersionService regionVersionService;

    /**
     * Volatile because the scheduler thread reads it while start and stop may be called from other
     * threads.
     */
    private volatile boolean enabled;

    public VersionWatcher(RegionVersionService regionVersionService) {
        this.regionVersionService = regionVersionService;
    }

    /**
     * Fixed delay counts from the end of each run: the first run comes 15000 ms after startup,
     * then each later one 8000 ms after the last finishes.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000L, fixedDelay = FIXED_DELAY_SEC * 1000L)
    public void watch() {
        // Runtime failures are logged here, not passed to the scheduler.
        try {
            if (enabled) {
                refresh();
            }
        } catch (RuntimeException e) {
            log.error("", e);
        }
    }

    private void refresh() {
        log.trace("starting version watcher refresh action");
        regionVersionService.reloadVersionCache();
        log.trace("version watcher refresh action finished");
    }

    public void start() {
        enabled = true;
        log.info("{} started...", this.getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", this.getClass().getSimpleName());
    }
}
