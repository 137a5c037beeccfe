/*
 * Unchecked error raised when a user already holds an import lock.
 */
package pl.dormezo.mpp.snapshot.lock;

public class ImportSnapshotLockedException extends RuntimeException {
    public ImportSnapshotLockedException(String message) {
        super(message);
    }
}
