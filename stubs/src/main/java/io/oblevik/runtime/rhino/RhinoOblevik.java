// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

public class RhinoOblevik {
  private final OblevikEngine engine;

  public RhinoOblevik(OblevikEngine engine) {
    this.engine = engine;
  }

  public RhinoMultiValue get(String parameter, ParamContext ctx) {
    return new RhinoMultiValue(engine.get(parameter, ctx));
  }

  public Object call(String function, ParamContext ctx, Object... args) {
    return engine.call(function, ctx, args);
  }

  public FlowResult flow(String flow, ParamContext ctx, Object... args) {
    return engine.flow(flow, ctx, args);
  }

  public DomainObject domain(String profile, String path) {
    return engine.getDomain(profile, path);
  }
}
