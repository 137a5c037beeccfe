/*
 * Accumulates per-key call counts and total and maximum nanoseconds, and renders them as an HTML
 * pre table. Only closing a Monitor records anything, so a monitor that is never closed is never
 * counted. Monitors may close on many threads at once.
 */
package pl.dormezo.hyperon.common.profiler;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts calls and their time per key; a {@link Monitor} measures one call.
 */
public class Profiler {

    private final String name;
    private final Map<String, Stat> stats = new ConcurrentHashMap<>();

    public Profiler(String name) {
        this.name = name;
    }

    public Monitor start(String key) {
        return new Monitor(key, System.nanoTime());
    }

    public void clear() {
        stats.clear();
    }

    /**
     * Table of keys (sorted) with call count, total, average and maximum time in milliseconds.
     */
    public String print() {
        StringBuilder sb = new StringBuilder("<pre>profiler: ").append(name).append('\n');
        sb.append(String.format("%-60s %10s %12s %10s %10s%n", "key", "calls", "total[ms]", "avg[ms]", "max[ms]"));
        // The TreeMap sorts the keys and gives a snapshot to iterate while other threads keep
        // adding.
        new TreeMap<>(stats).forEach((key, s) -> {
            long calls = s.calls.sum();
            double total = s.nanos.sum() / 1e6;
            // Nanoseconds divided by 1e6 give milliseconds: 3 calls totalling 4,500,000 ns print
            // total 4.5 and avg 1.500.
            sb.append(String.format("%-60s %10d %12.1f %10.3f %10.3f%n", key, calls, total, calls == 0 ? 0 : total / calls, s.max / 1e6));
        });
        return sb.append("</pre>").toString();
    }

    /**
     * One measured call; closing it adds the elapsed time to its key.
     */
    public class Monitor implements AutoCloseable {
        private final String key;
        private final long startNanos;

        Monitor(String key, long startNanos) {
            this.key = key;
            this.startNanos = startNanos;
        }

        @Override
        public void close() {
            long elapsed = System.nanoTime() - startNanos;
            // computeIfAbsent gives one Stat per key even when threads race on a new key.
            Stat s = stats.computeIfAbsent(key, k -> new Stat());
            s.calls.increment();
            s.nanos.add(elapsed);
            // Unlike the LongAdders, max is a read-compare-write, so it is locked on the Stat to
            // keep a larger value from being lost.
            synchronized (s) {
                s.max = Math.max(s.max, elapsed);
            }
        }
    }

    private static class Stat {
        private final LongAdder calls = new LongAdder();
        private final LongAdder nanos = new LongAdder();
        private long max;
    }
}
