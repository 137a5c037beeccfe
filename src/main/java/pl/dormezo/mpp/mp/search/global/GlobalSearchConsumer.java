/*
 * Drains a blocking queue of search entries on its own thread and passes each one to every
 * registered listener. An entry is a found result, a category end marker or a category error
 * marker. Results go to entryFound. Each end or error marker reports that category's outcome and
 * counts down the outstanding jobs. When that count reaches zero, the consumer announces the end
 * of the global search and stops. An interrupt while waiting reports a global error instead.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.job.GlobalSearchJob;

public class GlobalSearchConsumer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(GlobalSearchConsumer.class);
    private final BlockingQueue<GlobalSearchEntry> messageQueue;
    private Collection<GlobalSearchListener> listeners;
    /**
     * Number of category jobs still expected to send an end or error marker; it is set in the
     * constructor and only decremented by run.
     */
    private AtomicInteger jobCount;

    GlobalSearchConsumer(BlockingQueue<GlobalSearchEntry> messageQueue, Collection<GlobalSearchListener> listeners, int jobCount) {
        this.messageQueue = messageQueue;
        this.jobCount = new AtomicInteger(jobCount);
        this.listeners = listeners;
    }

    @Override
    public void run() {
        log.info("starting global search consumer, jobsCount:{}", jobCount);
        // Checked once, so per-entry debug logging of found results costs only a boolean test
        // inside the loop.
        boolean debugEnabled = log.isDebugEnabled();
        long startTime = System.nanoTime();
        long entryCounter = 0;

        while (true) {
            try {
                // Blocks until a producer puts an entry; there is no timeout, so the loop exits
                // only through the countdown or an interrupt.
                GlobalSearchEntry entry = messageQueue.take();

                if (entry.isCategoryEndJobEntry()) {
                    log.debug("received end job entry:{}", entry);
                    resolveEndJobEntry(entry);

                    // For example, with jobCount 3, two end markers and one error marker in any
                    // order bring it to 0, and the job id of that last marker is passed to
                    // globalSearchEnded.
                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break;
                    }
                } else if (entry.isCategoryErrorJobEntry()) {
                    log.debug("received job error entry:{}", entry);
                    sendCategoryErrorEvent(entry.getGlobalSearchJobId(), entry.getCategory(), getJobErrorMessage(entry));

                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break;
                    }
                } else {
                    if (debugEnabled) {
                        log.debug("received entry:{}", entry);
                    }

                    entryCounter++;
                    sendToListeners(entry);
                }

            } catch (InterruptedException e) {
                log.error("", e);
                sendErrorEvent(e.getMessage());
                // Restores the interrupt flag cleared by take, so code owning this thread can
                // still see it.
                Thread.currentThread().interrupt();
                log.info("ending global search consumer");
                return;
            }

            log.info("ending global search consumer");
        }

        long totalTime = System.nanoTime() - startTime;

        log.info("global search ended, time:{} milliseconds, found:{} entries",
                TimeUnit.NANOSECONDS.toMillis(totalTime), entryCounter);
    }

    private void resolveEndJobEntry(GlobalSearchEntry entry) {
        // The count is read from the marker's additional info and decides whether the category is
        // reported as having reached its limit or as ended normally.
        Integer foundEntriesCount = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.FOUND_ENTRIES_COUNT);

        if (GlobalSearchJob.isFoundEntryLimitExceeded(foundEntriesCount)) {
            sendEntryLimitExceededEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        } else {
            sendEndingCategoryJobEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        }
    }

    /**
     * Falls back to a generated message naming the category when the error marker carries no ERROR
     * info.
     */
    private String getJobErrorMessage(GlobalSearchEntry entry) {
        return entry.containsAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR) ?
                (String) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR) :
                "category " + entry.getCategory() + " ended with unexpected error";

    }

    private void sendToListeners(GlobalSearchEntry entry) {
        for (GlobalSearchListener listener : listeners) {
            listener.entryFound(entry);
        }
    }

    private void sendEndingCategoryJobEvent(int globalSearchJobId, GlobalSearchCategory category, int foundEntries) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchEnded(globalSearchJobId, category, foundEntries);
        }
    }

    private void sendEndingJobEvent(int globalSearchJobId) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchEnded(globalSearchJobId);
        }
    }

    private void sendErrorEvent(String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchError(errorMessage);
        }
    }

    private void sendCategoryErrorEvent(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchError(globalSearchJobId, category, errorMessage);
        }
    }

    private void sendEntryLimitExceededEvent(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchReachedLimit(globalSearchJobId, category, limit);
        }
    }
}
