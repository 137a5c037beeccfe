// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FunctionLoggerCreator {
  private static final List<LogListener> LISTENERS = new CopyOnWriteArrayList<>();

  public static void attach(LogListener listener) {
    LISTENERS.add(listener);
  }

  public RuntimeLogger create(String functionName, FunctionLogLevel level) {
    return new RuntimeLogger(functionName, level == null ? FunctionLogLevel.getDefault() : level, LISTENERS);
  }
}
