/*
 * Exception thrown when building the pack XML fails, keeping the given message and cause.
 */
package pl.dormezo.hyperon.core.superpack;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class StepsConversionException extends OblevikRuntimeException {
	public StepsConversionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
