/*
 * Unchecked exception that only wraps a cause, so callers need not declare the underlying checked
 * failure.
 */
package pl.dormezo.mpp.mp.test.packaging.writer.exception;

public class WriteTestCaseException extends RuntimeException {

    private static final long serialVersionUID = 4997298602971995596L;

    public WriteTestCaseException(Throwable cause) {
        super(cause);
    }
}
