/*
 * Lists the kinds of test element, each with a lowercase code used in element ids; get maps codes
 * and short aliases back to constants.
 */
package pl.dormezo.mpp.mp.test;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public enum TestElementType {

  ATTRIBUTE("attribute"),
  PARAMETER("parameter"),
  FUNCTION("function"),
  FLOW("flow");

  private final String code;

  TestElementType(String code) {
    this.code = code;
  }

  public String code() {
    return code;
  }

  public static TestElementType get(String code) {
    // Only "parameter" is matched ignoring case; the function, flow and attribute codes must match
    // exactly, while the aliases ignore case; a null or unknown code throws.
    if (PARAMETER.code.equalsIgnoreCase(code) || "par".equalsIgnoreCase(code)) {
      return PARAMETER;
    }
    if (FUNCTION.code.equals(code) || "fun".equalsIgnoreCase(code)) {
      return FUNCTION;
    }
    if (FLOW.code.equals(code)) {
      return FLOW;
    }
    if (ATTRIBUTE.code.equals(code) || "att".equalsIgnoreCase(code)) {
      return ATTRIBUTE;
    }
    throw new OblevikRuntimeException("TestElementType not supported for code: " + code);
  }
}
