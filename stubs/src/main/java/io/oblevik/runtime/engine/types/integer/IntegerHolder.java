// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import java.math.BigDecimal;

public class IntegerHolder extends ValueHolder<Integer> {
  public IntegerHolder(Integer value) {
    super(value);
  }

  @Override
  public BigDecimal getBigDecimal() {
    return value == null ? null : BigDecimal.valueOf(value);
  }
}
