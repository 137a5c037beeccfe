/*
 * Runs cache upkeep on a CoreDomainCacheController each time the inherited watcher calls doWatch,
 * revalidating the cache and then evicting expired entries, with a watcher config set once in the
 * constructor.
 */
package pl.dormezo.mpp.mp.watcher;

import io.oblevik.core.domain.CoreDomainCacheController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.sync.BaseWatcher;
import io.oblevik.runtime.sync.WatcherConfig;

public class DomainWatcher extends BaseWatcher {

    private static final Logger log = LoggerFactory.getLogger(DomainWatcher.class);

    private final CoreDomainCacheController controller;

    public DomainWatcher(CoreDomainCacheController controller) {
        this.controller = controller;
        // The unit and effect of the 30 passed to pause are defined by WatcherConfig.
        setConfig(new WatcherConfig().pause(30));
    }

    @Override
    protected void doWatch() {
        controller.revalidateCache();
        controller.evictExpiredEntries();
    }

    @Override
    protected String getWatcherName() {
        // A fixed string, so every instance reports the same name.
        return "domain-cache-watcher";
    }
}
