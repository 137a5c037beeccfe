// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.engine.core.context.ParamContext;

/** Gives domain attributes their values: through the resolver, else (without one) through the fallback. */
public class AttributeValueProvider {
  private final AttributeValueResolver resolver;
  private final AttributeValueResolver fallback;

  public AttributeValueProvider(AttributeValueResolver resolver, AttributeValueResolver fallback) {
    this.resolver = resolver;
    this.fallback = fallback;
  }

  public Object getValue(String refType, String refName, ParamContext ctx) {
    AttributeValueResolver r = resolver != null ? resolver : fallback;
    return r != null ? r.resolve(refType, refName, ctx) : refName;
  }
}
