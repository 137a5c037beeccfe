// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.context.ParamContext;

public class StdFunctionInterceptor {
  private final OblevikEngine engine;

  public StdFunctionInterceptor(OblevikEngine engine) {
    this.engine = engine;
  }

  public Object invoke(String function, ParamContext ctx, Object... args) {
    return engine.call(function, ctx, args);
  }
}
