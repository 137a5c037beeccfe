// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum FunctionType {
  RHINO("rhino"), GROOVY("groovy"), PYTHON("python"), FLOW("flow");

  private final String code;

  FunctionType(String code) {
    this.code = code;
  }

  public String code() {
    return code;
  }

  public boolean isEqualTo(String other) {
    return code.equalsIgnoreCase(other);
  }

  public static FunctionType of(String code) {
    for (FunctionType t : values()) {
      if (t.isEqualTo(code == null ? null : code.trim())) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown function type: " + code);
  }

  public static Set<String> standardFunctions() {
    return EnumSet.complementOf(EnumSet.of(FLOW)).stream().map(FunctionType::code).collect(Collectors.toSet());
  }
}
