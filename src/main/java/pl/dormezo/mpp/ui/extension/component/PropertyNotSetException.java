package pl.dormezo.mpp.ui.extension.component;

/**
 * Thrown when a component is used without a property it needs.
 */
public class PropertyNotSetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PropertyNotSetException(String message) {
        super(message);
    }
}
