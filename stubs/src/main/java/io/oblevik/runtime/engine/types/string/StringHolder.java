// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.string;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import java.math.BigDecimal;

public class StringHolder extends ValueHolder<String> {
  public StringHolder(String value) {
    super(value);
  }

  @Override
  public BigDecimal getBigDecimal() {
    return value == null || value.isBlank() ? null : new BigDecimal(value.trim().replace(',', '.'));
  }

  @Override
  public Boolean getBoolean() {
    return value == null ? null : "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
  }
}
