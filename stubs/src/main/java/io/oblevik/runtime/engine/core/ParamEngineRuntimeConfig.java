// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;

public class ParamEngineRuntimeConfig {
  private final FunctionCache functionCache;
  private final PreparedParamCache paramCache;

  public ParamEngineRuntimeConfig(FunctionCache functionCache, PreparedParamCache paramCache) {
    this.functionCache = functionCache;
    this.paramCache = paramCache;
  }

  public FunctionCache getFunctionCache() {
    return functionCache;
  }

  public PreparedParamCache getParamCache() {
    return paramCache;
  }
}
