package pl.dormezo.mpp.ui.extension.component.url;

/**
 * The action URL has an unclosed placeholder.
 */
public class MalformedActionUrlException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MalformedActionUrlException(String message) {
        super(message);
    }
}
