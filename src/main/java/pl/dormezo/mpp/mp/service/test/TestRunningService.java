/*
 * Runs a TestCase and collects a TestCaseResult: one sandbox Context is filled from the test's
 * parameters, then each test element is simulated through TestSimulator, checked against its
 * expected value and recorded. The context is reset after every element, and a
 * SimulationLogListener is bound to the element's evaluation result only while that element runs.
 * A RuntimeException in one element is stored as that element's error with its elapsed
 * milliseconds, and the remaining elements still run. simulateValueNoFunctionArguments reuses the
 * same dispatch for callers that need only the simulation's effect on a context, not a result.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.context.ContextInspector;
import pl.dormezo.mpp.mp.context.TrackedProperty;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.context.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.function.log.SimulationLogListener;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;

@Service
public class TestRunningService {

    private final static Logger log = LoggerFactory.getLogger(TestRunningService.class);

    private final TestSimulator testSimulator;
    private final ContextInspector contextInspector;
    private final DomainCacheService domainCacheService;

    /**
     * Defaults: results are verified, no tolerance, no profile. Without a profile, any ATTRIBUTE
     * element that has a name fails with IllegalArgumentException, and that failure is recorded as
     * the element's error.
     */
    public TestCaseResult runTestCase(TestCase testCase) {
        return runTestCase(testCase, true, null, null);
    }

    public TestCaseResult runTestCase(TestCase testCase, boolean verifyResultValue, SimulationTolerance tolerance, String currentProfileCode) {
        TestCaseResult testResult = createTestResult();
        doRunTestCase(testCase, testResult, verifyResultValue, tolerance, currentProfileCode);
        return testResult;
    }

    private void doRunTestCase(TestCase testCase, TestCaseResult testResult, boolean verifyResultValue, SimulationTolerance tolerance, String currentProfileCode) {
        // The context is built once per test case, and reset() below runs after every element so
        // one element's evaluation state does not reach the next.
        Context context = prepareSandbox(testCase, currentProfileCode);
        for (TestElement testElement : testCase.getTestElements()) {
            doRunTestElement(testElement, testResult, context, verifyResultValue, tolerance, testCase.getColumnDelimiter(), currentProfileCode);
            context.reset();
        }
    }

    private void doRunTestElement(TestElement testElement, TestCaseResult testResult, Context context, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter, String profileCode) {
        // Log output produced during simulation goes to this element's evaluation result;
        // unbinding in finally leaves no listener on the thread, even when an exception gets past
        // the inner catch.
        SimulationLogListener.bindToCurrentThread(context.getResult());
        try {
            doRunTestElementInternal(testElement, testResult, context, verifyResultValue, tolerance, columnDelimiter, profileCode);
        } finally {
            SimulationLogListener.unbindFromCurrentThread();
        }
    }

    private void doRunTestElementInternal(TestElement testElement, TestCaseResult testResult, Context context, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter, String profileCode) {
        // Start time is kept only for the error path, where catchTime turns it into elapsed
        // milliseconds.
        long st = System.nanoTime();
        try {
            Object resultValue = simulateValue(testElement, context, profileCode);
            TestElementResult result =
                    analyseAndPrepareTestElementResult(testElement, context.getResult(), resultValue, context.getResult().getEvaluationTime(), verifyResultValue, tolerance, columnDelimiter);
            testResult.addTestElementResult(testElement, result);
            // Runs after the result is added, so the exception it sets lands on the very object
            // already stored in testResult.
            checkMissedInSandbox(context, result);
        } catch (RuntimeException ex) {
            testResult.addTestError(testElement, ex, catchTime(st));
        }
    }

    /**
     * Acts only on INVALID evaluations. Names of MISSING tracked properties are joined with a
     * trailing comma, e.g. missing a and b gives "a,b,", and passed to the tester.missingTestData
     * message. An INVALID result with no missing property is left unchanged.
     */
    private void checkMissedInSandbox(Context context, TestElementResult result) {
        if (context.getResult().getStatus() == EvaluationStatus.INVALID) {
            StringBuilder missing = new StringBuilder();
            for (TrackedProperty property : context.getResult().getTrackedProperties()) {
                if (property.getStatus() == PropertyEvaluationStatus.MISSING) {
                    missing.append(property.getProperty().getName()).append(',');
                }
            }
            if (missing.length() > 0) {
                result.setResultException(new RuntimeException(Messages.message("tester.missingTestData", new Object[]{missing.toString()})));
            }
        }
    }

    /**
     * Only an OK status leads to a value check. With verifyResultValue false the element always
     * succeeds; with true, a null or empty expected value gives NO_EXPECTED, and any other gives
     * SUCCESS or FAILURE from verify. Any other status gives ERROR, and that result carries no
     * result value.
     */
    private TestElementResult analyseAndPrepareTestElementResult(TestElement testElement, EvaluationResult evaluationResult, Object resultValue, long et, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        EvaluationStatus status = evaluationResult.getStatus();
        if (status == EvaluationStatus.OK) {
            Object expectedValue = testElement.getExpectedValue();
            if (verifyResultValue) {
                if (StringUtils.isEmpty(expectedValue)) {
                    return new TestElementResult(TestResultType.NO_EXPECTED, evaluationResult, resultValue, et);
                } else {
                    boolean verified = verify(testElement.getExpectedValue(), resultValue, tolerance, columnDelimiter);
                    return new TestElementResult(verified ? TestResultType.SUCCESS : TestResultType.FAILURE, evaluationResult, resultValue, et);
                }
            } else {
                return new TestElementResult(TestResultType.SUCCESS, evaluationResult, resultValue, et);
            }
        } else {
            return new TestElementResult(TestResultType.ERROR, evaluationResult, et);
        }
    }

    /**
     * When the result is a ParamValue, the expected value must be a String, since it is cast; it
     * is then parsed into a ParamValue shaped after the actual result and split by the column
     * delimiter. For any other result, or if parsing yields null, the raw expected value is
     * compared as is.
     */
    private boolean verify(Object rawExpectedValue, Object resultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        ParamValue expectedValue = null;
        if (resultValue instanceof ParamValue paramValueResult) {
            String stringExpectedValue = (String) rawExpectedValue;
            expectedValue = ParamValueTransformer.transformStringToParamValue(new ParamValueTransformer.TransformAttributes(stringExpectedValue, columnDelimiter), paramValueResult);
        }
        return Verify.verify(expectedValue == null ? rawExpectedValue : expectedValue, resultValue, tolerance, columnDelimiter);
    }

    private Context prepareSandbox(TestCase testCase, String currentProfileCode) {
        Context sx = new Context(contextInspector, currentProfileCode);
        // Each sandbox argument is set by its code, type and value, in the order the test case
        // lists them.
        for (SandboxArgument tp : testCase.getTestParameters()) {
            sx.set(tp.getCode(), tp.getType(), tp.getValue());
        }
        return sx;
    }

    private TestCaseResult createTestResult() {
        return new TestCaseResult();
    }

    /**
     * Integer division truncates: 1,999,999 ns elapsed gives 1 ms.
     */
    private static long catchTime(long startPointTimeNano) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startPointTimeNano);
    }

    private Object simulateValue(TestElement testElement, Context context, String profileCode) {
        // The switch has no default, so it handles exactly the four listed constants; a null from
        // TestElementType.get would throw NullPointerException, which doRunTestElementInternal
        // records as the element's error.
        TestElementType elementType = TestElementType.get(testElement.getType());
        return switch (elementType) {
            case PARAMETER -> simulateParameter(testElement.getName(), context, profileCode);
            case FUNCTION ->
                    simulateFunction(testElement.getName(), testElement.getFunctionArguments(), context, profileCode);
            case FLOW -> simulateFlow(testElement.getName(), testElement.getFunctionArguments(), context, profileCode);
            case ATTRIBUTE -> simulateDomainAttribute(testElement.getName(), profileCode, context);
        };

    }

    private ParamValue simulateParameter(String name, Context context, String profileCode) {
        return testSimulator.simulateParameter(name, context, profileCode);
    }

    /**
     * A null path skips both the profile check and the lookup and simulates with a null attribute.
     * Otherwise a profile is required, and findAttributeOrThrow resolves the attribute for it.
     */
    private Object simulateDomainAttribute(String attributePath, String profileCode, Context context) {
        if (attributePath == null) {
            // no path: simulate without a resolved domain attribute
            return testSimulator.simulateAttribute(null, context);
        }
        if (profileCode == null) {
            throw new IllegalArgumentException("Select profile to get attribute.");
        }
        DomainAttribute attribute = domainCacheService.findAttributeOrThrow(attributePath, profileCode);
        return testSimulator.simulateAttribute(attribute, context);
    }

    private Object simulateFunction(String functionName, List<FunctionArgumentValueSource> arguments, Context context, String profileCode) {
        return testSimulator.simulateFunction(functionName, context, arguments, profileCode);
    }

    private Object simulateFlow(String flowName, List<FunctionArgumentValueSource> arguments, Context context, String profileCode) {
        return testSimulator.simulateFlow(flowName, context, arguments, profileCode);
    }

    /**
     * Results are discarded, so callers use this only for its effect on the given context.
     * Functions and flows get an empty argument list, and ATTRIBUTE always takes the null-path
     * branch, so no profile is needed for it.
     */
    public void simulateValueNoFunctionArguments(String type, String name, Context context, String profileCode) {
        TestElementType elementType = TestElementType.get(type);
        switch (elementType) {
            case PARAMETER -> simulateParameter(name, context, profileCode);
            case FUNCTION -> simulateFunction(name, Collections.emptyList(), context, profileCode);
            case FLOW -> simulateFlow(name, Collections.emptyList(), context, profileCode);
            case ATTRIBUTE -> simulateDomainAttribute(null, profileCode, context);
            default -> throw new OblevikRuntimeException("Simulate: unknown element type: " + elementType);
        }
    }

    /**
     * All three collaborators arrive through this constructor, so the final fields are set once.
     */
    public TestRunningService(TestSimulator testSimulator, ContextInspector contextInspector, DomainCacheService domainCacheService) {
        this.testSimulator = testSimulator;
        this.contextInspector = contextInspector;
        this.domainCacheService = domainCacheService;
    }

}
