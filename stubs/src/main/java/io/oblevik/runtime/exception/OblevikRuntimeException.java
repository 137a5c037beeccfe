// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.exception;

public class OblevikRuntimeException extends RuntimeException {
  public OblevikRuntimeException(String msg) {
    super(msg);
  }

  public OblevikRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
