/*
 * Supplies parameter data to the inherited doWatch, which watch runs on a schedule inside
 * HyperonLockWrapper's lock. The DAO gives the newest last-update marker and each parameter's last
 * update. The cache manager answers lookups and drops entries, and ParameterManager reloads a
 * single parameter. A RuntimeException from a run goes to handleException, which logs it and
 * pauses before the next run.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.mp.HyperonLockWrapper;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.dao.ParamDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.ParameterManager;

@Service("paramWatcher")
public class ParamWatcher extends AbstractWatcher {

    /**
     * Not final because setDao can replace it after construction.
     */
    private ParamDao dao;

    /**
     * Supplies the cached side for the hooks that doWatch uses; ids are parameter ids, as they are
     * for reload.
     */
    private final ParamCacheManager cacheManager;

    private final ParameterManager parameterManager;

    @Autowired
    public ParamWatcher(ParamDao dao, ParamCacheManager cacheManager, ParameterManager parameterManager) {
        this.dao = dao;
        this.cacheManager = cacheManager;
        this.parameterManager = parameterManager;
    }

    /**
     * First run 10000 ms after startup, then 4000 ms after each run ends.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        HyperonLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    /**
     * The pause runs on the scheduler thread, so with fixedDelay the next run is counted only from
     * when this returns, after the error pause.
     */
    private void handleException(RuntimeException e) {
        log.error("watcher failed but will retry", e);
        sleep(ERROR_RECOVERY_SEC);
        log.info("watcher reactivated after error pause");
    }

    @Override
    public Date getLastUpdate() {
        return dao.getMaxLastUpdate();
    }

    /**
     * Times the DAO call and logs the size and duration at debug level.
     */
    @Override
    public List<Trackable> getAllLastUpdates() {
        // The StopWatch measures only the DAO query, not the logging that follows it.
        StopWatch watch = new StopWatch();
        watch.start();
        List<Trackable> all = dao.getAllLastUpdates();
        watch.stop();
        log.debug("leave getAllLastUpdates, size={}, time={} millis", all.size(), watch.getTotalTimeMillis());
        return all;
    }

    @Override
    public Optional<Trackable> getCachedObject(int id) {
        // A null from the cache manager becomes an empty Optional, so callers never see null.
        return Optional.ofNullable(cacheManager.get(id));
    }

    @Override
    public Map<Integer, ? extends Trackable> getAllCachedObjects() {
        return cacheManager.getAll();
    }

    @Override
    public void reload(int pid) {
        // Unlike remove, which only drops the cache entry, reload is delegated to
        // ParameterManager.
        parameterManager.reload(pid);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }

    /**
     * From this call on, getLastUpdate and getAllLastUpdates read from the replacement DAO.
     */
    public void setDao(ParamDao dao) {
        this.dao = dao;
    }
}
