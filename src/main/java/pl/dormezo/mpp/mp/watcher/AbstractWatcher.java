/*
 * Keeps a cache in step with a source by polling. doWatch reads one overall last-update date, and
 * a pass runs only when that date is later than the one the previous full pass recorded. The pass
 * fetches every entry's last update, reloads entries that are new or newer than their cached copy,
 * and then removes cached entries missing from the fresh list. Subclasses supply the source reads,
 * cache lookups, reload and remove through the abstract methods. The timestamp field carries state
 * between passes and advances only when a pass reaches its end, so a pass cut short is repeated in
 * full.
 */
package pl.dormezo.mpp.mp.watcher;

import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.Trackable;

public abstract class AbstractWatcher {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected static final int INITIAL_DELAY_MS = 10_000;
    protected static final int FIXED_DELAY_MS = 4_000;
    protected static final int ERROR_RECOVERY_SEC = 30;

    /**
     * Last-update date of the latest completed pass; null until one completes, so the first
     * non-null reading always starts a pass.
     */
    protected Date timestamp;

    /**
     * volatile so a start or stop called from another thread is seen by the next doWatch call.
     */
    protected volatile boolean enabled;

    public void doWatch() {

        // When disabled, not even the source's last-update date is read.
        if (!enabled) return;

        log.trace("checking cache accuracy");

        Date lastUpdate = getLastUpdate();
        log.trace("read last update: {}", lastUpdate);

        // A null reading skips the pass and leaves timestamp unchanged.
        if (possibleModification(lastUpdate)) {

            checkPossibleModification(lastUpdate);

        }

    }


    private void checkPossibleModification(Date lastUpdate) {

        log.debug("possible modification, checking last updates");

        List<Trackable> list = getAllLastUpdates();
        log.trace("fetched {} entries", list.size());

        for (Trackable fresh : list) {

            // Checked for each entry so an interrupt, including one re-set by sleep, ends the pass
            // early; the return skips checkRemovals and the timestamp update, so the next pass
            // starts over.
            if (Thread.currentThread().isInterrupted()) {
                log.warn("thread interrupted, closing watcher");
                return;
            }

            String code = fresh.getCode();
            int id = fresh.getId();

            Optional<Trackable> cached = getCachedObject(id);

            // An id absent from the cache is loaded through the same reload path as a stale one.
            if (!cached.isPresent()) {

                addNewElement(fresh, code, id);

                continue;
            }

            log.trace("element with id:{} exists in cache", id);

            Trackable cachedTrackable = cached.get();

            if (isOutOfDate(cachedTrackable.getLastUpdate(), fresh.getLastUpdate())) {

                reloadExistingElement(fresh, code, id, cachedTrackable);

            }

        }

        checkRemovals(list, lastUpdate);

        // Set only here; if reload or remove throws, timestamp keeps its old value and the next
        // doWatch repeats the whole pass.
        timestamp = lastUpdate;
        log.debug("last update set to: {}", print(timestamp));

    }

    private void addNewElement(Trackable fresh, String code, int id) {
        if (log.isInfoEnabled()) {
            log.info("discovered new [{}] :: adding to cache", print(fresh));
        }
        doReload(code, id);
    }

    private void reloadExistingElement(Trackable fresh, String code, int id, Trackable cachedTrackable) {
        log.info("[{} #{}] is out of date, reloading...", code, id);

        if (log.isDebugEnabled()) {
            log.debug("  cached : {}", print(cachedTrackable));
            log.debug("  fresh  : {}", print(fresh));
        }

        doReload(code, id);
    }

    private void checkRemovals(List<Trackable> freshList, Date lastUpdate) {

        log.debug("checking removals");

        Map<Integer, Trackable> allFresh = new HashMap<>();
        // Indexed by id so each cached entry's presence is a single lookup; for a duplicate id the
        // last entry listed wins.
        for (Trackable t : freshList) allFresh.put(t.getId(), t);

        Map<Integer, ? extends Trackable> allCached = getAllCachedObjects();

        // A cached entry whose own date is later than the date read for this pass is kept even if
        // the fresh list lacks it: with the pass at 1500 ms and the entry at 2000 ms it is
        // skipped, while an entry with a null date is always checked.
        for (Trackable cached : allCached.values()) {

            // safety guard
            if (cached.getLastUpdate() != null && cached.getLastUpdate().getTime() > lastUpdate.getTime()) {
                log.info("safety guard [on]: cache has newer timestamp for {}", cached);
                continue;
            }

            if (allFresh.get(cached.getId()) == null) {
                if (log.isInfoEnabled()) {
                    log.info("removing from cache :: [{}]", print(cached));
                }
                remove(cached.getId());
            }

        }

    }


    /**
     * True for the first non-null reading, then only for a strictly later one: with timestamp at
     * 1000 ms, 1500 ms starts a pass and 1000 ms does not.
     */
    private boolean possibleModification(Date lastUpdate) {
        return
                lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    /**
     * A null fresh date is never out of date; a null cached date with a non-null fresh one is,
     * otherwise only a strictly later fresh date counts, so cached 1000 ms with fresh 1000 ms
     * gives false.
     */
    boolean isOutOfDate(Date cached, Date fresh) {
        if (fresh == null) return false; // skip
        return cached == null || fresh.getTime() > cached.getTime();
    }

    private void doReload(String code, int id) {
        long t = System.currentTimeMillis();
        reload(id);
        log.debug("reloaded: {}#{}, time={}", code, id, System.currentTimeMillis() - t);
    }


    public void start() {
        enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }

    private String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

    private String print(Trackable t) {
        // Produces code#id / date, with the text null in place of a missing date.
        return t.getCode() + '#' + t.getId() + " / " + print(t.getLastUpdate());
    }

    protected void sleep(int seconds) {
        try {
            // Multiplying by a long keeps large second counts from overflowing int.
            Thread.sleep(seconds * 1_000L);
        } catch (InterruptedException e) {
            log.warn("watcher sleep was interrupted: {}", e);
            // Restores the interrupt flag so the per-entry check in checkPossibleModification can
            // end a pass.
            Thread.currentThread().interrupt();
        }
    }

    /** service abstraction methods ... */

    public abstract Date getLastUpdate();

    /**
     * The pass calls size() on the result, so it must not be null.
     */
    public abstract List<Trackable> getAllLastUpdates();

    public abstract Optional<Trackable> getCachedObject(int id);

    /**
     * Keyed by id; each value's date feeds the safety guard in checkRemovals.
     */
    public abstract Map<Integer, ? extends Trackable> getAllCachedObjects();

    public abstract void reload(int id);

    public abstract void remove(int id);

    public Date getTimestamp() {
        return timestamp;
    }
}
