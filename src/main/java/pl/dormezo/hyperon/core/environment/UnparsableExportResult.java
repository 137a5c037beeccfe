/*
 * Runtime exception signalling that an environment's export reply could not be parsed.
 */
package pl.dormezo.hyperon.core.environment;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UnparsableExportResult extends OblevikRuntimeException {
    public UnparsableExportResult(String msg) {
        super(msg);
    }
}
