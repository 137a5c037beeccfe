// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.core.type.Type;

public class IntegerType extends Type {
  public IntegerType() {
    super(IntegerHolder.class, s -> new IntegerHolder(s.isBlank() ? null : Integer.valueOf(s.trim())));
  }
}
