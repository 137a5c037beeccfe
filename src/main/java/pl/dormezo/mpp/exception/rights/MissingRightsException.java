package pl.dormezo.mpp.exception.rights;

/**
 * The current user lacks rights needed for an operation; subclasses say which.
 */
public class MissingRightsException extends Exception {

    public MissingRightsException() {
    }

    public MissingRightsException(String message) {
        super(message);
    }
}
