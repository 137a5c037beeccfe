package pl.dormezo.mpp.utils.validation;

/**
 * A value entered by the user is not valid; the message says why and is shown to the user.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
