/*
 * Static entry point that keeps one Profiler per name for the whole JVM, creating it on first
 * reference, and offers start-and-close timing around a block.
 */
package pl.dormezo.hyperon.common.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Named profilers, created on first use.
 */
public final class ProfilerManager {

    private static final Map<String, Profiler> PROFILERS = new ConcurrentHashMap<>();

    private ProfilerManager() {
        throw new UnsupportedOperationException();
    }

    private static Profiler get(String profilerName) {
        // print and clear also create an empty profiler for an unknown name, so they never fail on
        // one.
        return PROFILERS.computeIfAbsent(profilerName, Profiler::new);
    }

    /**
     * Starts measuring one call of key; close the monitor (try-with-resources) when the call ends.
     */
    public static Profiler.Monitor startProfile(String profilerName, String key) {
        return get(profilerName).start(key);
    }

    public static <T> T doProfile(String profilerName, String key, Supplier<T> action) {
        // try-with-resources closes the monitor whether the action returns or throws, so failed
        // calls are timed too.
        try (Profiler.Monitor ignored = startProfile(profilerName, key)) {
            return action.get();
        }
    }

    public static String print(String profilerName) {
        return get(profilerName).print();
    }

    public static void clear(String profilerName) {
        get(profilerName).clear();
    }
}
