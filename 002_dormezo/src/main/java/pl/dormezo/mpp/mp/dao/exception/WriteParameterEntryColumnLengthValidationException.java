package pl.dormezo.mpp.mp.dao.exception;

import pl.dormezo.hyperon.common.exception.HyperonException;

/**
 * Carries only a message; no cause is attached.
 */
public class WriteParameterEntryColumnLengthValidationException extends HyperonException {

    public WriteParameterEntryColumnLengthValidationException(String message) {
        super(message);
    }
}
