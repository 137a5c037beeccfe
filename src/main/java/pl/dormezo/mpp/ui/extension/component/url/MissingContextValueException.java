package pl.dormezo.mpp.ui.extension.component.url;

/**
 * No context value is available for a placeholder of the action URL.
 */
public class MissingContextValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MissingContextValueException(String message) {
        super(message);
    }
}
