package io.oblevik.core.license.domain.model;

import pl.dormezo.hyperon.common.domain.HyperonDomainException;

/**
 * Exception thrown when a specific license cannot be found in the system.
 * Inherits from HyperonDomainException.
 */
public class LicenseNotFoundException extends HyperonDomainException {

    /**
     * Constructs a new LicenseNotFoundException with the specified detail message.
     *
     * @param msg the detail message
     */
    public LicenseNotFoundException(String msg) {
        super(msg);
    }
}
