/*
 * Import exception that only passes its message and cause on to ImportException, for a rejected
 * import file.
 */
package pl.dormezo.mpp.imports.exception;

import io.oblevik.runtime.exception.ImportException;

public class InvalidFileException extends ImportException {

    public InvalidFileException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
