/*
 * Signals that a parameter, given by numeric id, lacks the named level; both values appear in the
 * message.
 */
package pl.dormezo.mpp.mp.api.exception;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class MissingLevelException extends HyperonException {
  public MissingLevelException(int pid, String levelCode) {
    super("Parameter with id=" + pid + " does not have level: " + levelCode);
  }
}
