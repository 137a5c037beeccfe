/*
 * Runs a scheduled eviction pass over the index parameter cache: on each tick, when enabled,
 * doWatch is handed to HyperonLockWrapper.executeWithLock along with handleException as the
 * callback for a RuntimeException. start and stop set the volatile flag checked at the top of each
 * tick.
 */
package pl.dormezo.mpp.mp.watcher;

import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.evict.ParamEvictor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.HyperonLockWrapper;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.utils.DateUtil;

@Service("refreshWatcher")
public class RefreshWatcher {

    private static final Logger log = LoggerFactory.getLogger(RefreshWatcher.class);

    private static final int INITIAL_DELAY_SEC = 20;
    private static final int FIXED_DELAY_SEC = 5;
    private static final int ERROR_RECOVERY_SEC = 30;

    private final ParamCacheManager pcm;
    private volatile boolean enabled;

    @Autowired
    public RefreshWatcher(ParamCacheManager pcm) {
        this.pcm = pcm;
    }

    /**
     * Spring's fixedDelay counts from the end of one run, so runs start 20 s after startup and
     * then 5 s after each one finishes.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1_000L, fixedDelay = FIXED_DELAY_SEC * 1_000L)
    public void watch() {
        if (!enabled) {
            return;
        }

        HyperonLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    private void handleException(RuntimeException e) {
        log.error("watcher failed but will retry", e);
        // Pauses for ERROR_RECOVERY_SEC seconds before the watcher is reported as reactivated.
        DateUtil.sleepSeconds(ERROR_RECOVERY_SEC);
        log.info("watcher reactivated after error pause");
    }

    /**
     * A new ParamEvictor is built for each pass around the cache returned by pcm.getIndexCache().
     */
    private void doWatch() {
        log.trace("starting refresh watch action");

        // get main cache
        PreparedParamCache idxCache = pcm.getIndexCache();

        // Evictor will do the rest
        new ParamEvictor(idxCache).evict();
        log.trace("starting refresh watch action finished");

    }

    public void start() {
        this.enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        this.enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }
}
