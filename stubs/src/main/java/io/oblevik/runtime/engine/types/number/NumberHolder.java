// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import java.math.BigDecimal;

public class NumberHolder extends ValueHolder<BigDecimal> {
  public NumberHolder(BigDecimal value) {
    super(value);
  }

  @Override
  public BigDecimal getBigDecimal() {
    return value;
  }

  @Override
  public String getString() {
    return value == null ? null : value.toPlainString();
  }
}
