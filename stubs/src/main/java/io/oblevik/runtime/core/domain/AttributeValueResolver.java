// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;

/** Evaluates parameter-, function- and flow-typed attribute values through the engine. */
public class AttributeValueResolver {
  private final OblevikEngine engine;

  public AttributeValueResolver(OblevikEngine engine) {
    this.engine = engine;
  }

  /** refType is the attribute's value type (LITERAL, PARAMETER, FUNCTION, FLOW...); refName the literal or the code. */
  public Object resolve(String refType, String refName, ParamContext ctx) {
    if (refType == null || refName == null) {
      return refName;
    }
    switch (refType) {
      case "PARAMETER":
        return engine.get(refName, ctx);
      case "FUNCTION":
      case "UTIL_FUNCTION":
        return engine.call(refName, ctx);
      case "FLOW":
        return engine.flow(refName, ctx);
      default:
        return refName;
    }
  }
}
