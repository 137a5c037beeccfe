// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.bool;

import io.oblevik.runtime.engine.core.type.Type;
import java.util.Set;

public class BooleanType extends Type {
  private static final Set<String> TRUE = Set.of("true", "1", "yes", "y", "t");
  private static final Set<String> FALSE = Set.of("false", "0", "no", "n", "f");

  public BooleanType() {
    super(BooleanHolder.class, BooleanType::parse);
  }

  private static BooleanHolder parse(String s) {
    String v = s.trim().toLowerCase();
    if (v.isEmpty()) {
      return new BooleanHolder(null);
    }
    if (!TRUE.contains(v) && !FALSE.contains(v)) {
      throw new IllegalArgumentException("not a boolean: " + s);
    }
    return new BooleanHolder(TRUE.contains(v));
  }
}
