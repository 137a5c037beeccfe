/*
 * Shuts an executor down in two stages: it stops new tasks, waits a bounded number of seconds,
 * then interrupts whatever is still running.
 */
package pl.dormezo.mpp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {
    private static final Logger log = LoggerFactory.getLogger(ExecutorUtil.class);

    private ExecutorUtil() {
        throw new UnsupportedOperationException();
    }

    public static void shutDown(ExecutorService executorService) {
        shutDown(executorService, 5);
    }


    public static void shutDown(ExecutorService executorService, int timeout) {
        // A null executor is a no-op.
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(timeout, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.error("cannot shutDown executor", e);
                // Restores the interrupt flag that awaitTermination cleared, so callers still see
                // the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
