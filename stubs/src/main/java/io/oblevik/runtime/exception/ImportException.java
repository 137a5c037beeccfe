// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.exception;

public class ImportException extends RuntimeException {
  public ImportException(String msg) {
    super(msg);
  }

  public ImportException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
