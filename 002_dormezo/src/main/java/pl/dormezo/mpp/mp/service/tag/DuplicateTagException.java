package pl.dormezo.mpp.mp.service.tag;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * The constructor is package-private, so only this package can throw it.
 */
public class DuplicateTagException extends OblevikRuntimeException {

    DuplicateTagException(String msg) {
        super(msg);
    }
}
