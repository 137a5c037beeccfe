// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.function;

public interface FunctionInvoker {
  Object invoke(Function function, Object[] args);
}
