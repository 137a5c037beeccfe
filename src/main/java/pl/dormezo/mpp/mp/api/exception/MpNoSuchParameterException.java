package pl.dormezo.mpp.mp.api.exception;

/**
 * Thrown when no parameter with the given id exists.
 */
public class MpNoSuchParameterException extends HyperonException {

    public MpNoSuchParameterException(int pid) {
        super("No parameter with id = " + pid);
    }
}
