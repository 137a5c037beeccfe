/*
 * Schedules push notifications about a published work session to each configured URL, merging in
 * notifications that are still pending. It maps every session element once through ElementMapper.
 * It then cancels all persisted actions stored under ACTION_CODE and keeps their operation logs,
 * keyed by URL. For each URL it appends the new element logs to that URL's old log, or to a fresh
 * one, and submits a periodic action that repeats every betweenMillis until tryForMillis from now.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.actions.BasicActionDto;
import pl.dormezo.mpp.mp.service.actions.PeriodicActionDto;

@Service
public class PublishNotificationSender {

    private static final Logger log = LoggerFactory.getLogger(PublishNotificationSender.class);

    /**
     * Actions are stored, found and cancelled by this code, so changing it would leave actions
     * already persisted under the old code out of the cancel-and-merge step.
     */
    static final String ACTION_CODE = "SESSION_PUBLISH_PUSH_NOTIFY";
    private ElementMapper mapper;
    private PublishNotifierProvider notifierProvider;
    private PersistentNotifierExecutor persistentNotifierExecutor;
    /**
     * The defaults are 10000 ms (10 s) between attempts and a 1200000 ms (20 min) overall window.
     */
    private long betweenMillis;
    private long tryForMillis;


    public PublishNotificationSender(@Lazy ElementMapper elementMapper, PublishNotifierProvider notifierProvider,
                                     PersistentNotifierExecutor persistentNotifierExecutor,
                                     @Value("${mpp.session.notify.onPublish.betweenMillis:10000}") long betweenMillis,
                                     @Value("${mpp.session.notify.onPublish.tryForMillis:1200000}") long tryForMillis) {
        this.mapper = elementMapper;
        this.notifierProvider = notifierProvider;
        this.persistentNotifierExecutor = persistentNotifierExecutor;
        this.betweenMillis = betweenMillis;
        this.tryForMillis = tryForMillis;
    }

    /**
     * Runs on Spring's async executor, so the caller does not wait and exceptions are not thrown
     * back to it.
     */
    @Async
    public void sendNotifications(WorkSession session) {
        log.debug("Sending notifications of new session publication");
        Set<String> urls = notifierProvider.getUrls();
        // With no URLs the method returns before mapping or cancelling anything, so already
        // scheduled actions keep running unchanged.
        if (urls.isEmpty()) {
            log.debug("Property '{}' does not specify any correct URLs for sending notifications. Operation aborted.", "mpp.session.notify.onPublish.urlsWithPassword");
            return;
        }

        // Mapping runs before cancelling, so a missing domain element throws before any pending
        // action is cancelled.
        List<ElementOperationLog> modifiedElements = getModifiedElements(session);
        Map<String, SessionOperationLog> operationLogs = cancelAndGetLogs();

        for (String urlWoPwd : urls) {
            log.debug("Updating session operation log for url '{}'", urlWoPwd);
            // A URL without a cancelled action starts from an empty log, and logs of cancelled
            // URLs that are no longer in the set are dropped.
            SessionOperationLog operationLog = operationLogs.getOrDefault(urlWoPwd, new SessionOperationLog());
            operationLog.addOperations(modifiedElements);
            PublishNotificationData input = new PublishNotificationData(urlWoPwd, operationLog);
            // The tryUntil value is now plus tryForMillis: with the defaults, a publish at
            // 12:00:00 repeats every 10 s until 12:20:00.
            PeriodicActionDto<PublishNotificationData> actionDto = new PeriodicActionDto.PeriodicActionDtoBuilder<>(ACTION_CODE, input, true, 0L, betweenMillis, false)
                    .setTryUntil(Date.from(Instant.now().plusMillis(tryForMillis)))
                    .build();
            log.debug("Re-scheduling notification of session publication for url '{}'", urlWoPwd);
            persistentNotifierExecutor.submit(actionDto);
        }
    }

    private List<ElementOperationLog> getModifiedElements(WorkSession session) {
        return session.getElements().stream()
                .map(mapper::mapToElementOperationLog)
                .collect(Collectors.toList());
    }

    private Map<String, SessionOperationLog> cancelAndGetLogs() {
        Map<String, SessionOperationLog> operationLogs = new HashMap<>();
        for (BasicActionDto<PublishNotificationData> actionDto : persistentNotifierExecutor.findByAction(ACTION_CODE, PublishNotificationData.class)) {
            // Only actions whose cancel returns a value contribute their input, and if two of them
            // share a URL, the later one in iteration order overwrites the earlier.
            persistentNotifierExecutor.cancel(actionDto).map(BasicActionDto::getInput).ifPresent(i -> {
                String urlWoPwd = i.getUrlWithoutPassword();
                log.debug("Scheduled notifications for url {} were cancelled", urlWoPwd);
                operationLogs.put(urlWoPwd, i.getOperationLog());
            });
        }
        return operationLogs;
    }
}
