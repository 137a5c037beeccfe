/*
 * Pairs a test case with its result, which stays null until setTestResult is called; the
 * constructor gives a blank-named case a default name.
 */
package pl.dormezo.mpp.mp.test;

import org.apache.commons.lang3.StringUtils;

public class TestCaseWithResult {

    private static final String DEFAULT_TEST_CASE_NAME = "Test case";

    private TestCase testCase;
    private TestCaseResult testResult;

    public TestCaseWithResult(TestCase testCase) {
        this.testCase = preprocessTestCaseName(testCase);
    }

    /**
     * Renames the passed object itself rather than a copy, treating null, empty or whitespace-only
     * names as blank; testCase must be non-null.
     */
    private TestCase preprocessTestCaseName(TestCase testCase) {
        if (StringUtils.isBlank(testCase.getName())) {
            testCase.setName(DEFAULT_TEST_CASE_NAME);
        }
        return testCase;
    }

    /**
     * The id is the wrapped test case's hashCode, not a stored value.
     */
    public int getId() {
        return testCase.hashCode();
    }

    public String getTestCaseName() {
        return testCase.getName();
    }

    /**
     * Returns null until a result is set.
     */
    public Long getEvaluationTime() {
        return testResult == null ? null : testResult.getEvaluationTime();
    }

    public TestCase getTestCase() {
        return testCase;
    }

    public TestCaseResult getTestResult() {
        return testResult;
    }

    public void setTestResult(TestCaseResult testResult) {
        this.testResult = testResult;
    }

}
