/*
 * Exception that only passes its message on, thrown when a parameter code differs only in case
 * from an existing code.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterCodeNotUniqueException extends OblevikRuntimeException {
    public ParameterCodeNotUniqueException(String msg) {
        super(msg);
    }
}
