package pl.dormezo.mpp.ui.test.designer;

/**
 * Where the open test case came from; set on every open or create.
 */
public enum TestCaseSource {
    /**
     * The test case was opened in test case designer.
     */
    DESIGNER,
    /**
     * The test case was opened in test case runner.
     */
    RUNNER
}
