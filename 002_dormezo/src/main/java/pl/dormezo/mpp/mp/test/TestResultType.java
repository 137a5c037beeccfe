package pl.dormezo.mpp.mp.test;

/**
 * Outcome of one test case: as expected, different, no expected value given, or failed to run.
 */
public enum TestResultType {
    SUCCESS, FAILURE, NO_EXPECTED, ERROR
}
