// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.log;

import org.slf4j.event.Level;

public enum FunctionLogLevel {
  TRACE, DEBUG, INFO, WARN, ERROR, OFF;

  public static FunctionLogLevel getDefault() {
    return INFO;
  }

  public static FunctionLogLevel ofNullable(String name) {
    return name == null || name.isBlank() ? getDefault() : valueOf(name.trim().toUpperCase());
  }

  public boolean isEnabled(Level level) {
    return this != OFF && level.toInt() >= Level.valueOf(name()).toInt();
  }
}
