/*
 * Runs a script body as a throwaway Rhino test function and gathers its return value, log output
 * and errors. invoke wraps the body in a RhinoFunction named test with one parameter, log, and
 * calls it through the invoker set by init inside a bound work session, passing a fresh TestLogger
 * as that argument. init must run before invoke, because the invoker stays null until then.
 * Runtime failures become error lines, with line numbers clamped to the body's line count through
 * PreparedRhinoScript.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.model.RhinoFunction;

import org.mozilla.javascript.RhinoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.function.TestLogger;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

@Service
public class RhinoTestInvoker implements TestInvoker {
    private static final Logger log = LoggerFactory.getLogger(RhinoTestInvoker.class);

    private final WorkSessionBinder sessionBinder;
    private RhinoFunctionInvoker invoker;
    /**
     * Static and shared by every instance; ids are issued counting down from -1.
     */
    private static int nextTestId = 0;


    @Override
    public TestResult invoke(String body) {
        log.debug("enter invoke, body = [\n{}\n]", body);

        // The script refers to this parameter name, and it receives the TestLogger, which is the
        // single element of the argument array.
        final String args = "log";

        RhinoFunction f = new RhinoFunction(0, getNextTestId(), "test", args, body);
        TestLogger logger = new TestLogger();
        // Built only for its line count, which handleException uses to clamp reported line
        // numbers.
        final PreparedRhinoScript script = new PreparedRhinoScript(body);

        TestResult result = new TestResult();
        try {
            Object ret = sessionBinder.computeWithBoundSession(false,
                    () -> invoker.invoke(f, new Object[]{logger})
            );
            result.setFunctionResult(ret);
            log.debug("function result: {}", ret);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; the result then holds error lines instead of a
            // function result.
            handleException(e, result, script);
        }
        // Output is set whether or not the call failed, so log lines written before an error are
        // still returned.
        result.setOutput(logger.getOutput());

        return result;
    }

    @Override
    public void init(FunctionInvoker invoker) {
        this.invoker = (RhinoFunctionInvoker) invoker;
    }

    @Override
    public FunctionType getType() {
        return FunctionType.RHINO;
    }

    /**
     * Walks the cause chain. Causes before the first RhinoException add nothing; each
     * RhinoException and every cause after it adds one error line. If the chain holds no
     * RhinoException, one error line is added for the outermost exception.
     */
    private void handleException(Throwable e, TestResult result, final PreparedRhinoScript script) {
        log.error("", e);
        final Throwable top = e;
        boolean rhinoLogged = false;
        while (e != null) {
            if (e instanceof RhinoException) {
                RhinoException re = (RhinoException) e;

                final int lineNumber;
                final int colNumber;

                if (re.lineNumber() > script.getLineCount()) {
                    lineNumber = script.getLineCount();
                    colNumber = 0;
                } else{
                    lineNumber = re.lineNumber();
                    colNumber = re.columnNumber();
                }

                String message = ClassUtils.getShortName(re.getClass()) + ": " + re.getMessage();

                // Removes every space-parenthesis-hash-digits group, so "x is not defined (#4)"
                // becomes "x is not defined".
                message = message.replaceAll(" \\(#\\d+\\)", "");
                message = message + " [line: " + lineNumber;
                // A column of zero, including the clamped case, is left out of the message.
                if (colNumber > 0)
                    message = message + ", column: " + colNumber;
                message = message + "]";
                result.error(message);
                rhinoLogged = true;
            } else if (rhinoLogged) {
                // A null message is replaced by an empty string, giving text such as
                // "IllegalStateException: ".
                String message = e.getMessage() != null ? e.getMessage() : "";
                result.error(e.getClass().getSimpleName() + ": " + message);
            }
            e = e.getCause();
        }
        if (!rhinoLogged) {
            String message = top.getMessage() != null ? top.getMessage() : "";
            result.error(top.getClass().getSimpleName() + ": " + message);
        }
    }

    private synchronized int getNextTestId() {
        // Pre-decrement, so the first id returned is -1, then -2, and so on.
        return --nextTestId;
    }

    public RhinoTestInvoker(WorkSessionBinder sessionBinder) {
        this.sessionBinder = sessionBinder;
    }
}
