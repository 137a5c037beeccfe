/*
 * Routes log messages from running functions into the EvaluationResult bound to the calling
 * thread. Callers bind a result with bindToCurrentThread before evaluation and clear it with
 * unbindFromCurrentThread afterwards. listen then records each message with its mapped level and
 * the current time; with nothing bound, messages are dropped.
 */
package pl.dormezo.mpp.mp.service.function.log;

import com.google.common.collect.ImmutableMap;

import io.oblevik.runtime.function.log.LogListener;

import java.util.Map;

import org.slf4j.event.Level;

import pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;

public final class SimulationLogListener implements LogListener {

    /**
     * Per-thread slot, so a result left bound on a reused pooled thread would collect logs from
     * later, unrelated work until it is unbound.
     */
    private static final ThreadLocal<EvaluationResult> CURRENT_EVALUATION = new ThreadLocal<>();

    private static final Map<Level, EvaluationMessageType> LEVEL_MAPPING = ImmutableMap.of(
            Level.ERROR, EvaluationMessageType.ERROR,
            Level.WARN, EvaluationMessageType.WARN,
            Level.INFO, EvaluationMessageType.INFO,
            Level.DEBUG, EvaluationMessageType.DEBUG,
            Level.TRACE, EvaluationMessageType.TRACE
    );

    public static EvaluationResult current() {
        return CURRENT_EVALUATION.get();
    }

    public static void bindToCurrentThread(EvaluationResult result) {
        // Passing null clears the binding instead of storing null.
        if (result != null) {
            CURRENT_EVALUATION.set(result);
        } else {
            unbindFromCurrentThread();
        }
    }

    public static void unbindFromCurrentThread() {
        CURRENT_EVALUATION.remove();
    }

    @Override
    public void listen(Level level, String msg) {
        EvaluationResult result = current();
        if (result != null) {
            // The mapping covers all five slf4j levels, so the looked-up message type is never
            // null here.
            result.addLog(LEVEL_MAPPING.get(level), msg, System.currentTimeMillis());
        }
    }

}
