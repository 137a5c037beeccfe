// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.core.type.Type;
import java.math.BigDecimal;

public class NumberType extends Type {
  public NumberType() {
    super(NumberHolder.class, s -> new NumberHolder(s.isBlank() ? null : new BigDecimal(s.trim().replace(',', '.'))));
  }
}
