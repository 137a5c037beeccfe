/*
 * An exception in the HyperonException family; both constructors pass the message, and optionally
 * a cause, to the parent.
 */
package pl.dormezo.mpp.mp.context.definition;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class MissingContextAttributeTypeException extends HyperonException {
  public MissingContextAttributeTypeException(String msg) {
    super(msg);
  }

  public MissingContextAttributeTypeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
