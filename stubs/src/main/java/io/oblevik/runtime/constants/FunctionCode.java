// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.constants;

public enum FunctionCode {
  MPP, HYPERON, OBLEVIK, LOG, DATE, MATH, STR, UTIL, TYPE, DOMAIN;

  public String code() {
    return name().toLowerCase();
  }
}
