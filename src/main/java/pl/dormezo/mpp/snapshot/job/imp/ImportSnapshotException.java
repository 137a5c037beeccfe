/*
 * Unchecked exception carrying a message and, optionally, an underlying cause, so callers need not
 * declare it.
 */
package pl.dormezo.mpp.snapshot.job.imp;

public class ImportSnapshotException extends RuntimeException {

    private static final long serialVersionUID = -377245555858857507L;

    public ImportSnapshotException(String message) {
        super(message);
    }

    /**
     * Keeps the original throwable as the cause, so its stack trace stays attached.
     */
    public ImportSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
