package pl.dormezo.mpp.concurrent;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collapses concurrent identical reads for the same key into a single loader execution.
 *
 * <p>A caller joins an in-flight read only when that read started at or after the caller's own
 * arrival instant (both sampled with {@code System.nanoTime()}); otherwise it waits for the
 * running read to finish and tries again.</p>
 *
 * <p>If the joined read failed, the caller waits until the failed read has left the in-flight map
 * and tries again; after a second failure it runs the loader on its own. If the joined read does
 * not finish within the join timeout, the caller runs the loader on its own. When disabled, every
 * call runs the loader directly.</p>
 *
 * @param <K> read key
 * @param <V> the read's answer
 */
public final class SingleFlight<K, V> {

    private static final Logger log = LoggerFactory.getLogger(SingleFlight.class);
    /** How long a caller waits for an in-flight read before reading on its own. */
    public static final Duration DEFAULT_JOIN_TIMEOUT = Duration.ofSeconds(30);
    private final boolean enabled;

    private final long joinTimeoutMillis;
    private final Map<K, Call<V>> inFlight = new ConcurrentHashMap<>();

    /**
     * Creates an instance using {@link #DEFAULT_JOIN_TIMEOUT}.
     */
    public SingleFlight(boolean enabled) {
        this(enabled, DEFAULT_JOIN_TIMEOUT);
    }

    public SingleFlight(boolean enabled, Duration joinTimeout) {
        this.enabled = enabled;
        // Truncated to whole milliseconds, so a sub-millisecond timeout becomes zero and any
        // unfinished leader times out at once.
        this.joinTimeoutMillis = joinTimeout.toMillis();
    }

    /**
     * Runs {@code loader} for {@code key}, or joins the in-flight read when that read started at
     * or after {@code arrivalNanos}. A {@code null} value is returned like any other value.
     *
     * @param arrivalNanos {@code System.nanoTime()} sampled by the caller before the state it wants covered
     */
    public V call(K key, long arrivalNanos, Supplier<V> loader) {
        if (!enabled) {
            // The arrival instant is ignored and nothing is shared or retried.
            return loader.get();
        }
        boolean leaderFailed = false;
        for (;;) {
            Call<V> running = inFlight.get(key);
            if (running == null) {
                Call<V> mine = new Call<>();
                // Losing this race means another caller registered first; loop round to judge that
                // call instead.
                if (inFlight.putIfAbsent(key, mine) == null) {
                    // our loader starts after our arrival, so it covers us
                    return load(key, mine, loader);
                }
                continue;
            }
            // nanoTime values are compared only by their difference, which stays correct if the
            // counter wraps around; a direct `>=` would not.
            boolean coversUs = running.startedAtNanos - arrivalNanos >= 0L;
            try {
                // A leader that started before our arrival is still waited for, since it must
                // finish before a new read can register. The timeout applies to each wait, so a
                // caller can wait longer than it in total over several rounds.
                V value = running.done.get(joinTimeoutMillis, TimeUnit.MILLISECONDS);
                if (coversUs) {
                    // the leader started after our arrival, so its result covers us
                    log.debug("joined in-flight read for key:{}", key);
                    return value;
                }
                // the leader started before our arrival: try again
            } catch (TimeoutException e) {
                // don't keep waiting on a hanging read: read on our own
                log.warn("in-flight read for key:{} exceeded {} ms, reading on our own", key, joinTimeoutMillis);
                // This read is not registered, so its answer is not shared and the hanging call
                // stays in the map.
                return loader.get();
            } catch (ExecutionException e) {
                if (leaderFailed) {
                    // second failure: read on our own
                    return loader.get();
                }
                log.debug("in-flight read for key:{} failed, retrying", key, e.getCause());
                // the failed call completes before it is removed from the map; wait for its removal
                awaitRelease(key, running);
                leaderFailed = true;
            } catch (InterruptedException e) {
                // Restore the interrupt flag so callers further up still see it.
                Thread.currentThread().interrupt();
                throw new OblevikIllegalStateException("interrupted while waiting for in-flight read of key:" + key, e);
            }
            // the finished call may still be registered for a moment
            Thread.onSpinWait();
        }
    }

    /**
     * Same as {@link #call} for a task without a result.
     */
    public void run(K key, long arrivalNanos, Runnable task) {
        call(key, arrivalNanos, (Supplier<V>) () -> {
            task.run();
            return null;
        });
    }

    /**
     * Spins until {@code failed} is no longer registered for {@code key}.
     */
    private void awaitRelease(K key, Call<V> failed) {
        while (inFlight.get(key) == failed) {
            Thread.onSpinWait();
        }
    }

    private V load(K key, Call<V> mine, Supplier<V> loader) {
        try {
            V value = loader.get();
            mine.done.complete(value);
            return value;
        } catch (RuntimeException | Error e) {
            mine.done.completeExceptionally(e);
            throw e;
        } finally {
            // always free the slot; the completion only takes effect if neither branch above completed the call
            inFlight.remove(key, mine);
            mine.done.complete(null);
        }
    }

    /**
     * One in-flight (or just-finished) read and the instant it was created.
     */
    private static final class Call<V> {

        /**
         * Sampled when the call is created, before it is registered and before its loader runs, so
         * a caller arriving up to that instant is covered.
         */
        private final long startedAtNanos = System.nanoTime();
        private final CompletableFuture<V> done = new CompletableFuture<>();
    }
}
