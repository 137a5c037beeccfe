// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core;

public class UnknownParameterException extends RuntimeException {
  public UnknownParameterException(String msg) {
    super(msg);
  }
}
