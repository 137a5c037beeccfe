/*
 * Stress test for FunctionJobResult counting. A latch releases four threads at once, and each
 * calls addImportResult 200,000 times with one shared SKIP result. Afterwards both the import
 * counter and the skipped counter must equal the total number of calls, 4 × 200,000 = 800,000. Any
 * update lost while threads overlap shows up as a smaller count.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;

/**
 * Results added from several threads at once are all counted.
 */
class JobResultCountersTest {

    private static final int THREADS = 4;
    private static final int PER_THREAD = 200_000;

    @Test
    void functionResultsAddedConcurrentlyAreAllCounted() throws Exception {
        FunctionJobResult jobResult = new FunctionJobResult();
        // The status is SKIP, so every add must raise the skipped counter as well as the import
        // counter.
        FunctionImportResult result = new FunctionImportResult(GeneralImportStatus.SKIP, ImportResult.ImportAction.IMPORT, new FunctionIdentifier("f"));

        addConcurrently(() -> jobResult.addImportResult(result));

        assertThat(jobResult.getImportCounter()).isEqualTo(THREADS * PER_THREAD);
        assertThat(jobResult.getSkippedCounter()).hasValue(THREADS * PER_THREAD);
    }

    private static void addConcurrently(Runnable add) throws InterruptedException {
        // The latch holds every thread until all of them have started, so their adds overlap
        // instead of running one thread after another.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < THREADS; i++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    // This restores the interrupt flag and skips this thread's adds; the count
                    // then falls short and the test fails.
                    Thread.currentThread().interrupt();
                    return;
                }
                for (int j = 0; j < PER_THREAD; j++) {
                    add.run();
                }
            });
            thread.start();
            threads.add(thread);
        }
        // The threads are released only after all four have been started and collected.
        start.countDown();
        for (Thread thread : threads) {
            // Joining every thread means the counters are read only after all adds have finished,
            // and it makes their writes visible to this thread.
            thread.join();
        }
    }
}
