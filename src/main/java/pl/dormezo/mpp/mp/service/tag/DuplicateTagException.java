/*
 * An exception built from a message alone, handed to its parent, with no state of its own.
 */
package pl.dormezo.mpp.mp.service.tag;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DuplicateTagException extends OblevikRuntimeException {

    public DuplicateTagException(String msg) {
        super(msg);
    }
}
