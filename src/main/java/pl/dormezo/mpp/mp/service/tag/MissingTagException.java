/*
 * Exception that carries only a message, handed to OblevikRuntimeException.
 */
package pl.dormezo.mpp.mp.service.tag;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class MissingTagException extends OblevikRuntimeException {

    public MissingTagException(String msg) {
        super(msg);
    }
}
