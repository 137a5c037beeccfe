/*
 * Exception subclass that passes only a message up, with no cause attached.
 */
package pl.dormezo.hyperon.core.superpack;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidPackException extends OblevikRuntimeException {
	public InvalidPackException(String msg) {
		super(msg);
	}
}
