/*
 * Reports this pack import failure as its own HyperonException type, so handlers can catch it
 * apart from others.
 */
package pl.dormezo.mpp.superpack.imports.exceptions;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

/**
 * Final and message-only; it takes no cause.
 */
public final class PackImportOnBusinessException extends HyperonException {

    private static final long serialVersionUID = 1315983797221777787L;

    public PackImportOnBusinessException(String message) {
        super(message);
    }
}
