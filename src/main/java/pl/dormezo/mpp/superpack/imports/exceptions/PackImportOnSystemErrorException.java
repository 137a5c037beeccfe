/*
 * Same shape as PackImportOnBusinessException. Only the class differs, so catch blocks can tell
 * the two failure kinds apart.
 */
package pl.dormezo.mpp.superpack.imports.exceptions;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

/**
 * Final and message-only; it takes no cause.
 */
public final class PackImportOnSystemErrorException extends HyperonException {

    private static final long serialVersionUID = -6720147078910902639L;

    public PackImportOnSystemErrorException(String message) {
        super(message);
    }
}
