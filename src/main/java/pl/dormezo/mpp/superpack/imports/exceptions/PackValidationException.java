/*
 * Reports problems found while checking a superpack's pack.xml, with a user-facing message and
 * optionally the underlying cause.
 */
package pl.dormezo.mpp.superpack.imports.exceptions;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class PackValidationException extends HyperonException {

    private static final long serialVersionUID = 879193194089031888L;

    public PackValidationException(String msg) {
        super(msg);
    }

    public PackValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
