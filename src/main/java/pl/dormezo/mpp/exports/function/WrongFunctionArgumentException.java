/*
 * Checked exception pairing an optional message with an ExportErrorDetails value, which callers
 * catching it read back through getError.
 */
package pl.dormezo.mpp.exports.function;

public class WrongFunctionArgumentException extends Exception {

  private static final long serialVersionUID = 7907311497481198805L;
  private final ExportErrorDetails error;

  /**
   * Leaves the inherited exception message null.
   */
  public WrongFunctionArgumentException(ExportErrorDetails error) {
    this.error = error;
  }

  public WrongFunctionArgumentException(String msg, ExportErrorDetails error) {
    super(msg);
    this.error = error;
  }

  public ExportErrorDetails getError() {
    return error;
  }

}
