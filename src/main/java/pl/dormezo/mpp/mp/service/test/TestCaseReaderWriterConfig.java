/*
 * Holds export settings: a verification type fixed at construction and an optional tolerance. The
 * tolerance is set either fluently through withTolerance or through the setter, and a null
 * tolerance is exported as an empty cell.
 */
package pl.dormezo.mpp.mp.service.test;

public class TestCaseReaderWriterConfig {

    private final VerificationType verificationType;
    private String tolerance;

    public TestCaseReaderWriterConfig(VerificationType verificationType) {
        this.verificationType = verificationType;
    }

    public TestCaseReaderWriterConfig withTolerance(String tolerance) {
        this.tolerance = tolerance;
        return this;
    }

    public VerificationType getVerificationType() {
        return verificationType;
    }

    public String getTolerance() {
        return tolerance;
    }

    public void setTolerance(String tolerance) {
        this.tolerance = tolerance;
    }
}
