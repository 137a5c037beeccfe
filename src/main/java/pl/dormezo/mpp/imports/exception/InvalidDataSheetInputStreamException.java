/*
 * Import exception that only passes its message and cause on to ImportException, for an unusable
 * data sheet input stream.
 */
package pl.dormezo.mpp.imports.exception;

import io.oblevik.runtime.exception.ImportException;

public class InvalidDataSheetInputStreamException extends ImportException {

    public InvalidDataSheetInputStreamException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
