// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.builtin.executor;

import java.util.Collection;

public interface UtilFunctionExecutor {
  Collection<String> supportedFunctions();
}
