/*
 * Polls work sessions on a schedule, in two steps per tick, each passed to
 * HyperonLockWrapper.executeWithLock. doWatch syncs each open session whose last-update value has
 * grown since it was last synced. doWatchForExpiredSessions rejects the sessions returned for the
 * OPEN status with the flag set to true. The first step runs only when the table-wide maximum last
 * update is later than timestamp, and it records per session what it last synced in lastUpdateMap.
 * start and stop toggle the volatile flag that lets a tick run.
 */
package pl.dormezo.mpp.mp.watcher;

import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.HyperonLockWrapper;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.dao.SessionJdbcDao;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.worksession.SessionCacheSynchronizer;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service("sessionWatcher")
public class SessionWatcher {

    private static final Logger log = LoggerFactory.getLogger(SessionWatcher.class);

    private static final int INITIAL_DELAY_MS = 15_000;
    private static final int FIXED_DELAY_MS = 5_000;

    private final SessionJdbcDao dao;
    private final SessionCacheSynchronizer syncService;
    private final WorkSessionDao workSessionDao;
    private final WorkSessionService workSessionService;
    /**
     * Maps a session id to the last-update value synced for it; an entry is written only after
     * syncService.sync returns, so a failing sync is retried on a later pass.
     */
    private final Map<Integer, Long> lastUpdateMap = new HashMap<>(256);

    private volatile boolean enabled;

    private Date timestamp;

    /**
     * fixedDelay is measured from the end of one run, so ticks start 15 s after startup and then 5
     * s after each one finishes.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        if (!enabled) return;

        HyperonLockWrapper.executeWithLock(this::doWatch, this::handleException);

        // Rejection runs as the scheduled jobs' system user, whichever pool thread this lands on.
        SecurityHelper.setSchedulerContext();
        HyperonLockWrapper.executeWithLock(this::doWatchForExpiredSessions, this::handleException);
    }

    /**
     * Only logs the exception; no pause follows a failure here.
     */
    private void handleException(RuntimeException e) {
        log.error("", e);
    }

    private void doWatch() {

        log.trace("starting session watcher action");

        Date maxLastUpdate = dao.getMaxLastUpdate();

        log.trace("current max last update:{}", print(maxLastUpdate));

        if (changeDetected(maxLastUpdate)) {
            log.debug("change detected in work session table: {}", maxLastUpdate);

            Map<Integer, Long> freshLastUpdates = dao.getLastUpdatesForOpenSessions();
            log.debug("fetched {} sessions", freshLastUpdates.size());

            for (Map.Entry<Integer, Long> entry : freshLastUpdates.entrySet()) {
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("thread interrupted, closing watcher");
                    return;
                }

                int sid = entry.getKey();
                long freshLastUpdate = entry.getValue();
                Long cachedLastUpdate = lastUpdateMap.get(sid);

                // A session is synced when it is unseen or its value strictly grew: cached 1000
                // and fresh 1200 syncs, cached 1200 and fresh 1200 does not.
                if (cachedLastUpdate == null || cachedLastUpdate < freshLastUpdate) {
                    log.debug("change detected in session: {} / {}", sid, freshLastUpdate);
                    syncService.sync(sid);
                    lastUpdateMap.put(sid, freshLastUpdate);
                }

            }

        }

        // Set even when no change was detected, so a null maximum resets it to null and the next
        // non-null reading counts as a change; the early return on interrupt skips this, and the
        // next pass rechecks every session.
        timestamp = maxLastUpdate;
        log.trace("last update set to: {}", print(timestamp));
        log.trace("session watcher action finished");
    }

    private void doWatchForExpiredSessions() {
        log.trace("starting expired session watcher action");

        // Every session in the returned list is rejected below; this method applies no expiry
        // check of its own.
        List<WorkSessionJPA> allOpenRemoteWorkSessions = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN, true);

        if (CollectionUtils.isNotEmpty(allOpenRemoteWorkSessions)) {
            allOpenRemoteWorkSessions.forEach(this::rejectExpiredSession);
        }

        log.trace("expired session watcher action finished");
    }

    private void rejectExpiredSession(WorkSessionJPA workSessionJPA) {
        log.debug("found open remote session which expired. Session with id: {} will be automatically rejected", workSessionJPA.getId());

        // The profile code is read for each session on the current thread, after watch has set the
        // scheduler context.
        workSessionService.rejectWorkSession(workSessionJPA.getId(), "Session expired. Rejected automatically", LoginHelper.getCurrentProfileCode());
    }

    /**
     * True for the first non-null date, then only for a strictly later one: 1500 ms after 1000 ms
     * counts, 1000 ms again does not.
     */
    private boolean changeDetected(Date lastUpdate) {
        return
                lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    public void start() {
        this.enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        this.enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }

    private String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

    /**
     * As the only constructor, Spring injects the four collaborators through it without an
     * annotation.
     */
    public SessionWatcher(SessionJdbcDao dao, SessionCacheSynchronizer syncService, WorkSessionDao workSessionDao, WorkSessionService workSessionService) {
        this.dao = dao;
        this.syncService = syncService;
        this.workSessionDao = workSessionDao;
        this.workSessionService = workSessionService;
    }

}
