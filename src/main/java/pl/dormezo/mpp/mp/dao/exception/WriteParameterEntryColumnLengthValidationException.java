/*
 * A HyperonException subtype that carries only a message and adds no fields or behavior.
 */
package pl.dormezo.mpp.mp.dao.exception;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class WriteParameterEntryColumnLengthValidationException extends HyperonException {

    public WriteParameterEntryColumnLengthValidationException(String message) {
        super(message);
    }
}
