/*
 * Signals that a function looked up by its numeric id is absent, with the id in the message.
 */
package pl.dormezo.mpp.mp.api.exception;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class MissingFunctionException extends HyperonException {

  public MissingFunctionException(int fid) {
    super(String.format("Function with id = %1$s not found in database", fid));
  }

}
