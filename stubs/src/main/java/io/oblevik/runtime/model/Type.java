// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public enum Type {
  LITERAL, PARAMETER, FUNCTION, FLOW, UTIL_FUNCTION
}
