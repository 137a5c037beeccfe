/*
 * Unchecked exception for failed snapshot exports; interrupted() builds one with a fixed message
 * for an interrupted job.
 */
package pl.dormezo.mpp.snapshot.job.exp;

@SuppressWarnings("squid:S110")
public class ExportSnapshotException extends RuntimeException {

    private static final String DEFAULT_INTERRUPTED_MESSAGE = "Snapshot job was interrupted.";

    public ExportSnapshotException(String message) {
        super(message);
    }

    public ExportSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ExportSnapshotException interrupted() {
        return new ExportSnapshotException(DEFAULT_INTERRUPTED_MESSAGE);
    }
}
