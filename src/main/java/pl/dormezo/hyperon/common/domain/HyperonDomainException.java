package pl.dormezo.hyperon.common.domain;

/**
 * Base of the exceptions a domain rule raises.
 */
public class HyperonDomainException extends RuntimeException {

    public HyperonDomainException(String message) {
        super(message);
    }
}
