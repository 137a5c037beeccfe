/*
 * Runs a Groovy script body as a one-off test function and packs its return value, captured log
 * output and any error into a TestResult. invoke wraps the body in a GroovyFunction with a fresh
 * id and the single argument name "log", then runs the invoker inside a session bound through
 * WorkSessionBinder, passing a TestLogger as that argument. init must supply the
 * GroovyFunctionInvoker before invoke is called.
 */
package pl.dormezo.mpp.mp.service.function.groovy;

import com.google.common.base.Throwables;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.model.GroovyFunction;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.function.TestLogger;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

@Component
public class GroovyTestInvoker implements TestInvoker {

    private static final Logger log = LoggerFactory.getLogger(GroovyTestInvoker.class);

    private static final String DEFAULT_ARG = "log";
    private static final String DEFAULT_FUNCTION_CODE = "test";

    private final WorkSessionBinder sessionBinder;

    private GroovyFunctionInvoker invoker;

    /**
     * Counter shared by all instances and advanced only through getNextTestId, so the first test
     * function gets id 1, the next 2, and so on.
     */
    private static int nextTestId;

    @Override
    public TestResult invoke(String body) {
        Function function = new GroovyFunction(0, getNextTestId(), DEFAULT_FUNCTION_CODE, DEFAULT_ARG, body);

        TestLogger logger = new TestLogger();
        TestResult result = new TestResult();
        try {
            log.debug("Executing groovy script: {} with args: {} for test", function.getName(), DEFAULT_ARG);

            // The TestLogger is the only argument, matching the one name in DEFAULT_ARG, so
            // anything the script writes to it is collected.
            Object ret = sessionBinder.computeWithBoundSession(false, () -> invoker.invoke(function, new Object[]{logger}));
            result.setFunctionResult(ret);
        } catch (RuntimeException e) {
            // Only the root cause's stack trace goes into the result shown to the caller, while
            // the server log keeps the full wrapping exception.
            result.error(Throwables.getStackTraceAsString(ExceptionUtils.getRootCause(e)));
            log.error("Exception invoking groovy script test:", e);
        }
        // Set after the try/catch so log lines written before a failure still reach the result.
        result.setOutput(logger.getOutput());
        return result;
    }

    @Override
    public void init(FunctionInvoker invoker) {
        // A FunctionInvoker of any other kind fails here with a ClassCastException.
        this.invoker = (GroovyFunctionInvoker) invoker;
    }

    @Override
    public FunctionType getType() {
        return FunctionType.GROOVY;
    }

    private synchronized int getNextTestId() {
        return ++nextTestId;
    }

    public GroovyTestInvoker(WorkSessionBinder sessionBinder) {
        this.sessionBinder = sessionBinder;
    }
}
