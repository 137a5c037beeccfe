package io.oblevik.core.license.domain.model;

import pl.dormezo.hyperon.common.domain.HyperonDomainException;

/**
 * Exception thrown when attempting to activate a license that has already been activated.
 * Inherits from HyperonDomainException.
 */
public class LicenseAlreadyActivatedException extends HyperonDomainException {

    /**
     * Constructs a new LicenseAlreadyActivatedException with the specified detail message.
     *
     * @param msg the detail message
     */
    public LicenseAlreadyActivatedException(String msg) {
        // This is not a LicenseNotValidException, so handlers that catch only that type will not
        // catch it.
        super(msg);
    }
}
