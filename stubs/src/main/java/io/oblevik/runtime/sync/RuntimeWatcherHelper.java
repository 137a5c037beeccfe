// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sync;

import io.oblevik.runtime.engine.core.function.FunctionCache;

public final class RuntimeWatcherHelper {
  private RuntimeWatcherHelper() {
  }

  public static void invalidateFunction(FunctionCache cache, int functionId) {
    cache.invalidate(functionId);
  }
}
