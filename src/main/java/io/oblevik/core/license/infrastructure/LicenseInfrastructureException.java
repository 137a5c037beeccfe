/*
 * Abstract base for license infrastructure errors, passing only a message to the unchecked runtime
 * exception.
 */
package io.oblevik.core.license.infrastructure;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public abstract class LicenseInfrastructureException extends OblevikRuntimeException {
    public LicenseInfrastructureException(String msg) {
        super(msg);
    }
}
