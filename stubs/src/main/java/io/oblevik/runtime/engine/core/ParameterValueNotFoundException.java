// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterValueNotFoundException extends OblevikRuntimeException {
  public ParameterValueNotFoundException(String msg) {
    super(msg);
  }
}
