package io.oblevik.core.license.domain.model;

/**
 * Exception thrown when attempting to use a license that is not currently active.
 * Extends LicenseNotValidException.
 */
public class LicenseNotActiveException extends LicenseNotValidException {

    /**
     * Constructs a new LicenseNotActiveException with the specified detail message.
     * 
     * @param msg the detail message
     */
    public LicenseNotActiveException(String msg) {
        super(msg);
    }
}
