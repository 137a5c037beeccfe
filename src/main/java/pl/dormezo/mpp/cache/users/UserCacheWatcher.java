/*
 * Polls the user data's last-update time on a fixed delay and clears the user cache when that time
 * moves past the last value seen. Each scheduled run hands doWatch as the work and handleException
 * as the error path to HyperonLockWrapper.executeWithLock. Polling does nothing until start() sets
 * enabled, and stop() turns it off again. timestamp keeps the update time that last caused an
 * invalidation.
 */
package pl.dormezo.mpp.cache.users;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import io.oblevik.runtime.utils.DateFormatUtils;
import pl.dormezo.mpp.mp.HyperonLockWrapper;

@Service
public class UserCacheWatcher {

    private static final Logger log = LoggerFactory.getLogger(UserCacheWatcher.class);
    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 4;
    private static final int ERROR_RECOVERY_SEC = 30;

    private final UserJdbcDao cacheDao;
    private final UsersCacheManager cacheManager;

    /**
     * Null until the first non-null reading, and that null is what makes the first reading always
     * invalidate.
     */
    private Date timestamp;
    /**
     * Volatile so that start() and stop(), called from other threads, are seen by the scheduler
     * thread running doWatch.
     */
    private volatile boolean enabled;

    @Autowired
    public UserCacheWatcher(UserJdbcDao cacheDao, UsersCacheManager cacheManager) {
        this.cacheDao = cacheDao;
        this.cacheManager = cacheManager;
    }

    /**
     * The first run comes 10 s after startup, then each run starts 4 s after the previous one
     * finished, so runs never overlap.
     */
    @Scheduled(initialDelay = (1000L * INITIAL_DELAY_SEC), fixedDelay = (1000L * FIXED_DELAY_SEC))
    public void watch() {
        HyperonLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    /**
     * Blocks the calling thread for 30 s so a failing check is not retried every 4 s.
     */
    private void handleException(RuntimeException e) {
        log.error("user cache watcher failed but will retry", e);
        sleep();
        log.trace("user cache watcher reactivated after error pause");
    }

    public void start() {
        this.enabled = true;
        log.trace("user watcher started with timestamp: {}", timestamp);
    }

    public void stop() {
        this.enabled = false;
        log.info("user watcher stopped.");
    }

    private void doWatch() {
        if (!enabled) {
            return;
        }

        log.trace("checking user cache accuracy");
        Date lastUpdate = cacheDao.getLastUpdate();
        log.trace("read last update: {}", lastUpdate);

        if (possibleModification(lastUpdate)) {
            cacheManager.invalidate();
            // Stored only after invalidate, so the cache is cleared once per new update time.
            this.timestamp = lastUpdate;

            if (log.isInfoEnabled()) {
                log.info("last update set to: {}", printTimestamp());
            }
        }
    }

    private String printTimestamp() {
        return DateFormatUtils.formatDateTimeWithMillis(this.timestamp);
    }

    private boolean possibleModification(Date lastUpdate) {
        // Example: with timestamp at 1000 ms, a reading of 1000 gives false and 1001 gives true; a
        // null reading never invalidates.
        return lastUpdate != null && (this.timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    private void sleep() {
        try {
            Thread.sleep(1000L * ERROR_RECOVERY_SEC);
        } catch (InterruptedException e) {
            log.warn("user cache watcher sleep was interrupted", e);
            // Restores the interrupt flag that the catch cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

}
