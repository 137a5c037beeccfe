// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.exception;

/** A failure in the persistence layer (definitions, sandbox, unique names). */
public class OblevikPersistenceException extends RuntimeException {

  public OblevikPersistenceException(String message) {
    super(message);
  }

  public OblevikPersistenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
