package pl.dormezo.hyperon.common.domain;

/**
 * Base of the exceptions a use case raises, usually wrapping a domain exception.
 */
public class HyperonUseCaseException extends RuntimeException {

    public HyperonUseCaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
