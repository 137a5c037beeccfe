package pl.dormezo.mpp.integration.service.execution;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Thrown when neither a static nor a dynamic domain attribute matches the code.
 */
public class MissingAttributeException extends OblevikRuntimeException {
    public MissingAttributeException(String msg) {
        super(msg);
    }
}
