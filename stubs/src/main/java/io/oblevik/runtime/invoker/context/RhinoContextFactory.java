// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class RhinoContextFactory extends ContextFactory {
  @Override
  protected Context makeContext() {
    Context cx = super.makeContext();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setOptimizationLevel(-1);
    return cx;
  }
}
