/*
 * Unchecked wrapper that only carries a cause, so checked failures can propagate undeclared.
 */
package pl.dormezo.mpp.mp.service.test;

class WriteTestCaseException extends RuntimeException {

  private static final long serialVersionUID = 4997298602971995596L;


  WriteTestCaseException(Throwable cause) {
    super(cause);
  }
}
