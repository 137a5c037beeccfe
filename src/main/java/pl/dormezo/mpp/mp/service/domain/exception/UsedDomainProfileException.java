/*
 * Exception type that hands its message to the OblevikRuntimeException base and adds nothing
 * beyond a distinct type that callers can catch.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UsedDomainProfileException extends OblevikRuntimeException {

    private static final long serialVersionUID = -972206424464151675L;

    public UsedDomainProfileException(String msg) {
        super(msg);
    }

}
