package io.oblevik.core.license.domain.model;

import pl.dormezo.hyperon.common.domain.HyperonDomainException;

/**
 * Exception thrown when a license is not in a valid state.
 */
public class LicenseNotValidException extends HyperonDomainException {
    /**
     * Constructs a new LicenseNotValidException with the specified detail message.
     *
     * @param msg the detail message
     */
    public LicenseNotValidException(String msg) {
        super(msg);
    }
}
