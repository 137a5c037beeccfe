/*
 * Message-only exception thrown by the recursive input source check; its constructor is
 * package-private.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RecursiveInputSourceDefinitionFoundException extends OblevikRuntimeException {
    RecursiveInputSourceDefinitionFoundException(String msg) {
        super(msg);
    }
}
