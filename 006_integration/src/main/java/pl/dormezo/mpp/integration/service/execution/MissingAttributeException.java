package pl.dormezo.mpp.integration.service.execution;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Thrown when neither a static nor a dynamic domain attribute matches the code.
 */
public class MissingAttributeException extends HyperonRuntimeException {
    public MissingAttributeException(String msg) {
        super(msg);
    }
}
