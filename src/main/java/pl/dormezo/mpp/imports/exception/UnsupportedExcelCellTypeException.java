/*
 * Exception that carries only a message and is built on OblevikRuntimeException, for an Excel cell
 * type the import cannot handle. The fixed serialVersionUID keeps its serialized form stable.
 */
package pl.dormezo.mpp.imports.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UnsupportedExcelCellTypeException extends OblevikRuntimeException {

    private static final long serialVersionUID = 5759339442087157030L;

    public UnsupportedExcelCellTypeException(String msg) {
        super(msg);
    }

}
