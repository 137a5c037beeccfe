/*
 * Wraps a ThreadPoolExecutor that has eight core and eight maximum threads, a queue bounded at
 * QUEUE_MAX_SIZE and caller-runs rejection, and exposes only task submission and a shutdown hook.
 * The executor is built during field initialisation, so it already exists when the constructor
 * logs it. Before the bean is destroyed, the container calls close, which hands the executor to
 * ExecutorUtil.shutDown with 30.
 */
package pl.dormezo.mpp.threadpool;

import javax.annotation.PreDestroy;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.utils.ExecutorUtil;

/**
 * Runs Oblevik work on a fixed pool of eight named threads with a queue of at most 50 waiting
 * tasks.
 */
@Service
@Slf4j
public class OblevikThreadPool {

    private static final int QUEUE_MAX_SIZE = 50;
    private static final int THREAD_COUNT = 8;

    private final ThreadPoolExecutor executor = createExecutor();

    public OblevikThreadPool() {
        log.info("created oblevik thread pool: {}", executor);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @PreDestroy
    public void close() {
        ExecutorUtil.shutDown(executor, 30);
        log.info("oblevik thread pool closed: {}", executor);
    }

    private ThreadPoolExecutor createExecutor() {
        // Core and maximum sizes are equal, so the zero keep-alive never retires a thread. When
        // all eight threads are busy and 50 tasks are waiting, CallerRunsPolicy runs the task on
        // the submitting thread. Submit then blocks its caller instead of throwing.
        return new ThreadPoolExecutor(
                THREAD_COUNT,
                THREAD_COUNT,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_MAX_SIZE),
                new OblevikThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static class OblevikThreadFactory implements ThreadFactory {
        final AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {

            // Numbering starts at 1 for each factory, so the first thread is oblevik-th-1. The
            // atomic counter keeps numbers distinct even when threads are created concurrently.
            return new Thread(r, "oblevik-th-" + threadCount.incrementAndGet());
        }
    }

}
