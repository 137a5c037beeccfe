// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.exception;

public class OblevikIllegalStateException extends IllegalStateException {
  public OblevikIllegalStateException(String msg) {
    super(msg);
  }

  public OblevikIllegalStateException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
