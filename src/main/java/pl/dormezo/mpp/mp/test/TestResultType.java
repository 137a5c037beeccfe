package pl.dormezo.mpp.mp.test;

/**
 * Outcome of one test case: as expected, different, no expected value given, or failed to run.
 */
public enum TestResultType {
    SUCCESS("success"), FAILURE("failure"), NO_EXPECTED("colored"), ERROR("failure");

    /** Style name of the status label on the results screen (Valo label styles). */
    public final String labelStyleName;

    TestResultType(String labelStyleName) {
        this.labelStyleName = labelStyleName;
    }
}
