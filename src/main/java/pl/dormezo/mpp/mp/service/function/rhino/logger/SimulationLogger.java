/*
 * Sends each log call to the parent Logger and, when an EvaluationResult is bound to the current
 * thread, also stores the formatted message with its level and call time in that result. Callers
 * bind a result before a simulation and unbind it afterwards. The holder is static, so every
 * instance on one thread writes to the same bound result.
 */
package pl.dormezo.mpp.mp.service.function.rhino.logger;

import org.slf4j.helpers.MessageFormatter;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.log.Logger;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;

/**
 * Gromadzi informacj podczas symulacji.
 */
public class SimulationLogger extends Logger {
    /**
     * Static and per thread, so a reused thread keeps its binding until unbind is called.
     */
    private static ThreadLocal<EvaluationResult> current = new ThreadLocal<>();

    public static EvaluationResult current(){
        return current.get();
    }

    public static void bind(EvaluationResult evaluationResult){
        // Binding null clears the slot rather than storing null, so current() returns null in both
        // cases.
        if (evaluationResult != null){
            current.set(evaluationResult);
        } else {
            unbind();
        }
    }

    public static void unbind(){
        current.remove();
    }

    private void handle(EvaluationMessageType logType, String message, Object... parameters){
        // The time is read before the parent logger runs, so the stored timestamp marks when the
        // call was made.
        long time = System.currentTimeMillis();
        switch (logType){
            case DEBUG: super.debug(message, parameters); break;
            case INFO: super.info(message, parameters); break;
            case ERROR: super.error(message, parameters); break;
            case WARN: super.warn(message, parameters); break;
            // A level with no case here throws before anything is stored.
            default: throw new OblevikRuntimeException("Enum value not supported: "+logType);
        }

        // Fills the {} placeholders, so "x={}" with 5 becomes "x=5" and the stored text matches
        // the logged line.
        message = MessageFormatter.arrayFormat(message, parameters).getMessage();

        EvaluationResult evaluationResult = current();
        // With nothing bound, the message goes only to the parent logger.
        if (evaluationResult != null){
            evaluationResult.addLog(logType, message, time);
        }
    }

    @Override
    public void debug(String message, Object... parameters){
        handle(EvaluationMessageType.DEBUG, message, parameters);
    }

    @Override
    public void error(String message, Object... parameters){
        handle(EvaluationMessageType.ERROR, message, parameters);
    }

    @Override
    public void info(String message, Object... parameters){
        handle(EvaluationMessageType.INFO, message, parameters);
    }

    @Override
    public void warn(String message, Object... parameters){
        handle(EvaluationMessageType.WARN, message, parameters);
    }
}
