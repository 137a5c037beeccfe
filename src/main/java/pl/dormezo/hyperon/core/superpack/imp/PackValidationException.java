/*
 * Unchecked exception thrown when a pack XML fails schema validation.
 */
package pl.dormezo.hyperon.core.superpack.imp;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class PackValidationException extends OblevikRuntimeException {
    public PackValidationException(String msg) {
        super(msg);
    }
}
