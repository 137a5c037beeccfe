/*
 * Not-found error for parameters that carries only the caller's message text.
 */
package pl.dormezo.mpp.exception.parameter;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterNotFoundException extends OblevikRuntimeException {
  public ParameterNotFoundException(String msg) {
    super(msg);
  }
}
