// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.model.DomainTokenResolver;

public class RhinoDomain {
  public String token(String collection, String code) {
    return DomainTokenResolver.resolveFullToken(collection, code);
  }
}
