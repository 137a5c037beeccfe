// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class GettingWrongTypeException extends OblevikRuntimeException {
  public GettingWrongTypeException(String msg) {
    super(msg);
  }
}
