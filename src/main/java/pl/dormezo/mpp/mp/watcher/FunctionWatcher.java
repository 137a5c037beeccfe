/*
 * A Spring service that runs on a schedule to keep cached functions in step with the repository.
 * Each scheduled run calls doWatch inside HyperonLockWrapper.executeWithLock, and a
 * RuntimeException goes to handleException, which logs it and pauses. The overrides give the
 * inherited logic the repository's last-update timestamps and the cached entries. They also let it
 * reload a function through FunctionManager or drop it straight from FunctionCacheManager.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.HyperonLockWrapper;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.FunctionManager;

@Service("functionWatcher")
public class FunctionWatcher extends AbstractWatcher {

    private final FunctionRepository dao;

    private final FunctionCacheManager cacheManager;

    private final FunctionManager functionManager;

    @Autowired
    public FunctionWatcher(FunctionRepository dao, FunctionCacheManager cacheManager, FunctionManager functionManager) {
        this.dao = dao;
        this.cacheManager = cacheManager;
        this.functionManager = functionManager;
    }

    /**
     * With fixedDelay, the next run starts only after the current one returns, so runs never
     * overlap on this bean.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        HyperonLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    private void handleException(RuntimeException e) {
        log.error("watcher failed but will retry", e);
        // The pause happens on the scheduler thread, so with fixedDelay the next attempt waits at
        // least ERROR_RECOVERY_SEC plus the normal delay.
        sleep(ERROR_RECOVERY_SEC);
        log.info("watcher reactivated after error pause");
    }

    @Override
    public Date getLastUpdate() {
        return dao.getMaxLastUpdate();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        return dao.getAllLastUpdates();
    }

    @Override
    public Optional<Trackable> getCachedObject(int id) {
        // A missing cache entry comes back as null and is turned into an empty Optional here.
        return Optional.ofNullable(cacheManager.get(id));
    }

    @Override
    public Map<Integer, ? extends Trackable> getAllCachedObjects() {
        return cacheManager.getAll();
    }

    @Override
    public void reload(int id) {
        // Reloading goes through FunctionManager, while removal below touches only the cache.
        functionManager.reload(id);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }
}
