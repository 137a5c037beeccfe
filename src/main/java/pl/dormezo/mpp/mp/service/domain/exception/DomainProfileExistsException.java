/*
 * Exception type that only passes its message to the library's OblevikRuntimeException base and
 * adds no fields or behaviour.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileExistsException extends OblevikRuntimeException {

    private static final long serialVersionUID = -2133004705590675108L;

    public DomainProfileExistsException(String msg) {
        super(msg);
    }
}
