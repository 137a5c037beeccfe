/*
 * Runtime exception for a failure while reverting one work-session element; it reuses the cause's
 * message and keeps the element and session ids for the caller.
 */
package pl.dormezo.mpp.mp.facade.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RevertSessionElementException extends OblevikRuntimeException {

    private final int elementId;
    private final int sessionId;

    public RevertSessionElementException(int elementId, int sessionId, Throwable throwable) {
        super(throwable.getMessage(), throwable);
        this.elementId = elementId;
        this.sessionId = sessionId;
    }

    public int getElementId() {
        return elementId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
