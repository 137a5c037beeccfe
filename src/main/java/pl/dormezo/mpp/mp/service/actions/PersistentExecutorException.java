/*
 * An unchecked exception for persistent executor errors, with or without a cause.
 */
package pl.dormezo.mpp.mp.service.actions;

public class PersistentExecutorException extends RuntimeException {

    public PersistentExecutorException(String message) {
        super(message);
    }

    public PersistentExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
