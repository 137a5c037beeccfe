// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.function;

/** A function file without its attribute header comment. */
public class MissingFunctionAttributeException extends RuntimeException {

  public MissingFunctionAttributeException(String message) {
    super(message);
  }
}
