/*
 * Exception that only passes its message on, signalling a disallowed character in a parameter
 * level code.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterWithNotAllowedCharInLevelCodeException extends OblevikRuntimeException {
    public ParameterWithNotAllowedCharInLevelCodeException(String msg) {
        super(msg);
    }
}
