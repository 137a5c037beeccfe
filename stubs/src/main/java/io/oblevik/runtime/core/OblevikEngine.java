// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;

public interface OblevikEngine {
  ParamValue get(String uid, ParamContext ctx);

  Object call(String uid, ParamContext ctx, Object... args);

  FlowResult flow(String uid, ParamContext ctx, Object... args);

  DomainObject getDomain(String profile, String path);
}
