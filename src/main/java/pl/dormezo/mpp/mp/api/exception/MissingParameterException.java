/*
 * Signals that no parameter with the given numeric id was found, formatting the id into the
 * message.
 */
package pl.dormezo.mpp.mp.api.exception;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class MissingParameterException extends HyperonException {

  public MissingParameterException(int pid) {
    super(String.format("Parameter with id = %1$s not found in database", pid));
  }
}
