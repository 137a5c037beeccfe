/*
 * Runs a Python script body as a one-off test function and returns its result, captured output and
 * any error in a TestResult. invoke wraps the body in a PythonFunction with the next id from a
 * shared counter and the single argument name "log". callTestFunction then runs it through the
 * PythonFunctionInvoker inside a session bound by WorkSessionBinder, with a TestLogger as that
 * argument. init must supply the invoker before invoke is called.
 */
package pl.dormezo.mpp.mp.service.function.python;

import com.google.common.base.Throwables;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.invoker.PythonFunctionInvoker;
import io.oblevik.runtime.model.PythonFunction;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.function.TestLogger;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

@Component
public class PythonTestInvoker implements TestInvoker {

    private static final Logger log = LoggerFactory.getLogger(PythonTestInvoker.class);

    private static final String DEFAULT_ARG = "log";
    private static final String DEFAULT_FUNCTION_CODE = "test";

    /**
     * Shared by all instances; incrementAndGet makes ids unique across threads, starting at 1.
     */
    private static AtomicInteger nextTestId = new AtomicInteger();

    private final WorkSessionBinder sessionBinder;

    private PythonFunctionInvoker invoker;

    @Override
    public TestResult invoke(String body) {
        Function function = new PythonFunction(0, nextTestId.incrementAndGet(), DEFAULT_FUNCTION_CODE, DEFAULT_ARG, body);
        return callTestFunction(function);
    }

    private TestResult callTestFunction(Function function) {
        TestLogger logger = new TestLogger();
        TestResult result = new TestResult();

        try {
            log.debug("Executing python script: {} with args: {} for test", function.getName(), DEFAULT_ARG);

            // The TestLogger is passed as the only argument, matching DEFAULT_ARG, so the script's
            // log calls are captured.
            Object ret = sessionBinder.computeWithBoundSession(false, () -> invoker.invoke(function, new Object[]{logger}));
            result.setFunctionResult(ret);
        } catch (RuntimeException e) {
            // The caller sees only the root cause's stack trace, while the full chain is written
            // to the server log.
            result.error(Throwables.getStackTraceAsString(ExceptionUtils.getRootCause(e)));
            log.error("Exception invoking python script test:", e);
        }

        // Filled in after the try/catch so output produced before a failure is still returned.
        result.setOutput(logger.getOutput());

        return result;
    }

    @Override
    public void init(FunctionInvoker invoker) {
        // Any FunctionInvoker other than a PythonFunctionInvoker makes this cast throw a
        // ClassCastException.
        this.invoker = (PythonFunctionInvoker) invoker;
    }

    @Override
    public FunctionType getType() {
        return FunctionType.PYTHON;
    }

    public PythonTestInvoker(WorkSessionBinder workSessionBinder) {
        this.sessionBinder = workSessionBinder;
    }

}
