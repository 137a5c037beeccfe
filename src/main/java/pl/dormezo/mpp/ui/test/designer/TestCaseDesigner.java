/*
 * Holds the test case being designed and the result of its last run. It edits the case by adding
 * or removing parameter, attribute and function elements and their arguments. Each change goes to
 * at most one TestCaseDesignerListener through fireTestElementEvent and fireParameterEvent, keyed
 * by the EVENT_ constants. A run goes through the work session binder to TestRunningService, after
 * which every property reported as MISSING becomes a sandbox argument unless an argument with that
 * code already exists. testCase starts null, so createNewTestCase, openTestCase,
 * openTestCaseWithResult or setTestCase must run before any element, argument or query method.
 */
package pl.dormezo.mpp.ui.test.designer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.context.ContextProperty;
import pl.dormezo.mpp.mp.context.TrackedProperty;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.context.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

public class TestCaseDesigner {
    private static final Logger log = LoggerFactory.getLogger(TestCaseDesigner.class);

    /**
     * Event codes passed to the two fire methods, whose switches map each code to the matching
     * listener callback.
     */
    private static final int EVENT_REMOVED = 1;
    private static final int EVENT_ADDED = 2;
    private static final int EVENT_MODIFIED = 3;

    /**
     * Element type names used as the type part of element lookups and keys.
     */
    static final String ELEMENT_TYPE_PARAMETER = "parameter";
    static final String ELEMENT_TYPE_FUNCTION = "function";
    static final String ELEMENT_TYPE_ATTRIBUTE = "attribute";

    /**
     * Single listener, set only when the constructor receives a non-null one; without it every
     * event is dropped.
     */
    private TestCaseDesignerListener listener;
    private TestRunningService testRunner;
    private WorkSessionBinder bindHelperService;

    private TestCase testCase;
    /**
     * Result of the last run or of an opened result; null until then, and cleared by every create
     * or open call.
     */
    private TestCaseResult testResult;
    private String profileCode;

    TestCaseDesigner(TestRunningService testRunner, TestCaseDesignerListener listener, WorkSessionBinder bindHelperService,
                     String currentProfileCode) {
        this.testRunner = testRunner;
        this.bindHelperService = bindHelperService;
        profileCode = currentProfileCode;

        if (listener != null) {
            registerListener(listener);
        }
    }

    /*****************************************************************************************************************/
    /* Test elements manipulation                                                                                    */
    /*****************************************************************************************************************/

    void addParameterToTest(ParameterDto parameter) {
        // Does nothing if a parameter element with this code exists. Otherwise the element is
        // added and announced first, and then each input level with a non-blank property becomes a
        // sandbox argument without a value. addSandboxArgument skips codes that already have an
        // argument, so two levels on property "x" produce one argument.
        if (!containsTestElement(ELEMENT_TYPE_PARAMETER, parameter.getCode())) {
            TestElement element = testCase.addTestElement(TestElementType.PARAMETER, parameter.getCode());
            fireTestElementEvent(EVENT_ADDED, element);
            parameter.getInputLevels()
                    .stream()
                    .filter(level -> StringUtils.isNotBlank(level.getProperty()))
                    .forEach(inputLevelDto -> addSandboxArgument(inputLevelDto.getProperty(), inputLevelDto.getType(), null));
        }
    }

    void addAttributeToTest(DomainAttribute attr) {
        // Attribute elements are keyed by the resolved attribute code, the same text
        // AttributeSelectWindow shows as the row name.
        if (!containsTestElement(ELEMENT_TYPE_ATTRIBUTE, MpElementDecorator.AttributeDecorator.attributeCodeResolver(attr))) {
            TestElement element = testCase.addTestElement(attr, MpElementDecorator.AttributeDecorator.attributeCodeResolver(attr));
            fireTestElementEvent(EVENT_ADDED, element);
        }
    }

    void addFunctionToTest(FunctionDto function) {
        // Guarded by name, so a function already in the case gets no new element and no new
        // arguments. Each extra formal argument of the implementation becomes a
        // FunctionArgumentValueSource tied to the function name, which addFunctionArgument adds
        // and announces without a duplicate check.
        if (!containsTestElement(ELEMENT_TYPE_FUNCTION, function.getName())) {
            addTestFunction(function.getName());
            function.getImpl().getExtraArguments()
                    .forEach(formalArgumentDto ->
                            addFunctionArgument(new FunctionArgumentValueSource(function.getName(), formalArgumentDto)));
        }
    }

    private void addTestFunction(final String elementName) {
        // The element is looked up first, and it is added and announced only when absent.
        TestElement element = testCase.getTestElement(ELEMENT_TYPE_FUNCTION, elementName);
        if (element == null) {
            element = testCase.addTestElement(ELEMENT_TYPE_FUNCTION, elementName);
            fireTestElementEvent(EVENT_ADDED, element);
        }
    }

    void removeTestElement(final TestElement element) {
        // The rest runs only when the case reports that it removed the element. Its stored result
        // is dropped, a removal event goes out for each of its function arguments, and the element
        // removal event comes last.
        if (testCase.removeTestElement(element)) {
            // test element result cannot exist now
            if (testResult != null) {
                testResult.removeTestElementResult(element);
            }

            // remove not need function arguments
            for (FunctionArgumentValueSource arg : element.getFunctionArguments()) {
                fireParameterEvent(EVENT_REMOVED, arg);
            }
            fireTestElementEvent(EVENT_REMOVED, element);
        }
    }

    /*****************************************************************************************************************/
    /* Test arguments manipulation                                                                                   */
    /*****************************************************************************************************************/

    private void addSandboxArgument(String code, String type, String value) {
        // Arguments are unique by code: an existing one is kept unchanged, including its value,
        // and no event fires.
        TestArgument parameter = testCase.getTestArgument(code);

        if (parameter == null) {
            parameter = testCase.addSandboxArgument(code, type, value);
            fireParameterEvent(EVENT_ADDED, parameter);
        }
    }

    private void addFunctionArgument(FunctionArgumentValueSource testParameter) {
        // Added and announced unconditionally.
        testCase.addFunctionArgument(testParameter);
        fireParameterEvent(EVENT_ADDED, testParameter);
    }

    void removeTestArgument(TestArgument parameter) {
        // Fires only when the case reports that it held and removed the argument.
        if (testCase.removeTestArgument(parameter)) {
            fireParameterEvent(EVENT_REMOVED, parameter);
        }
    }

    /*****************************************************************************************************************/
    /* Test case properties manipulation                                                                             */
    /*****************************************************************************************************************/

    void boundWorksSessionAndRunTestCase(boolean verify, SimulationTolerance simulationTolerance) {
        // runTestCase executes inside the binder's callback, so both the run and the follow-up
        // sandbox handling happen within the bound session.
        bindHelperService.executeWithBoundSession(false, () -> runTestCase(verify, simulationTolerance));
    }

    private void runTestCase(boolean verify, SimulationTolerance simulationTolerance) {
        log.debug("enter runTestCase, testcase={}", testCase);

        // run test case
        testResult = testRunner.runTestCase(testCase,
                verify, simulationTolerance, profileCode);

        log.debug("leave runTestCase, result={}", testResult);

        holdTestResult();
    }

    private void holdTestResult() {
        // add missing properties as sandbox arguments
        for (TestElement element : testCase.getTestElements()) {
            // ter is used without a null check, so every element of the case needs an entry in the
            // result; a null evaluation result is skipped by the handler.
            TestElementResult ter = testResult.getTestElementResult(element);
            EvaluationResult er = ter.getEvaluationResult();
            handleTestElementEvaluationResult(er);
        }
    }

    private void handleTestElementEvaluationResult(EvaluationResult result) {
        if (result != null) {
            for (TrackedProperty tp : result.getTrackedProperties()) {
                PropertyEvaluationStatus status = tp.getStatus();
                ContextProperty property = tp.getProperty();

                // Only MISSING properties become arguments. Example: a missing property age with
                // value 30 becomes sandbox argument age with value "30", and a null value stays
                // null instead of becoming "null".
                if (status == PropertyEvaluationStatus.MISSING) {
                    Object value = property.getValue();
                    addSandboxArgument(property.getName(), property.getType(), value == null ? null : String.valueOf(value));

                }
            }
        }
    }

    /*****************************************************************************************************************/
    /* Output data                                                                                                   */
    /*****************************************************************************************************************/

    List<TestElement> getTestElements() {
        return testCase.getTestElements();
    }

    List<TestArgument> getTestArguments() {
        return testCase.getTestArguments();
    }

    TestElementResult getTestElementResult(TestElement element) {
        // Null before any run or opened result, so callers get null per element until then.
        if (testResult == null) {
            return null;
        }

        return testResult.getTestElementResult(element);
    }

    /*****************************************************************************************************************/
    /* Acquire data                                                                                                  */
    /*****************************************************************************************************************/

    boolean containsTestElement(String elementType, String elementName) {
        return testCase.containsTestElement(elementType, elementName);
    }

    TestArgument getTestArgument(String code) {
        return testCase.getTestArgument(code);
    }

    /*****************************************************************************************************************/
    /* Listener                                                                                                      */
    /*****************************************************************************************************************/

    private void registerListener(TestCaseDesignerListener listener) {
        this.listener = listener;
    }

    /**
     * Unknown type codes reach the default branch and are ignored.
     */
    private void fireTestElementEvent(int type, TestElement element) {
        if (listener != null) {
            switch (type) {
                case EVENT_REMOVED:
                    listener.testElementRemoved(element);
                    break;
                case EVENT_ADDED:
                    listener.testElementAdded(element);
                    break;
                case EVENT_MODIFIED:
                    listener.testElementModified(element);
                    break;
                default:
            }
        }
    }

    /**
     * Lets code that edits an argument outside this class announce the change through the same
     * listener.
     */
    void fireParameterModified(TestArgument argument) {
        fireParameterEvent(EVENT_MODIFIED, argument);
    }

    private void fireParameterEvent(int type, TestArgument parameter) {
        if (listener != null) {
            switch (type) {
                case EVENT_REMOVED:
                    listener.testParameterRemoved(parameter);
                    break;
                case EVENT_ADDED:
                    listener.testParameterAdded(parameter);
                    break;
                case EVENT_MODIFIED:
                    listener.testParameterModified(parameter);
                    break;
                default:
            }
        }
    }

    /*****************************************************************************************************************/
    /* Test case manipulation                                                                                        */
    /*****************************************************************************************************************/

    void createNewTestCase() {
        // Drops the old case and its result, then starts an empty case.
        clearDesigner();
        testCase = new TestCase();
    }

    void openTestCase(final TestCase testCase) {
        // Any previous result is dropped, so no element results show until the next run.
        clearDesigner();
        this.testCase = testCase;
    }

    void openTestCaseWithResult(final TestCaseResult testCaseResult, final TestCase testCase) {
        // Keeps the given result so that getTestElementResult can report it before any new run.
        clearDesigner();
        this.testCase = testCase;
        testResult = testCaseResult;
    }

    private void clearDesigner() {
        testCase = null;
        testResult = null;
    }

    /*****************************************************************************************************************/
    /* Misc methods                                                                                                  */
    /*****************************************************************************************************************/

    public static String generateTestElementKey(String elementType, String elementName) {
        // Same key format that TestElement uses for element ids.
        return TestElement.testElementId(elementType, elementName);
    }

    /*****************************************************************************************************************/
    /* Getters                                                                                                       */
    /*****************************************************************************************************************/

    public TestCase getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCase testCase) {
        // Unlike the open methods, this keeps testResult, so a result from the previous case stays
        // in place.
        this.testCase = testCase;
    }

    public TestCaseResult getTestResult() {
        return testResult;
    }

    /*****************************************************************************************************************/
    /* Inner classes                                                                                                 */
    /*****************************************************************************************************************/

    public interface TestCaseDesignerListener {

        /**
         * Callbacks are called directly from the designer's change methods, after the case has
         * already been changed.
         */
        void testElementAdded(final TestElement element);

        void testElementRemoved(final TestElement element);

        void testElementModified(final TestElement element);

        void testParameterAdded(final TestArgument parameter);

        void testParameterRemoved(final TestArgument parameter);

        void testParameterModified(final TestArgument parameter);
    }
}
