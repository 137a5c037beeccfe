// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.bool;

import io.oblevik.runtime.engine.core.type.ValueHolder;

public class BooleanHolder extends ValueHolder<Boolean> {
  public BooleanHolder(Boolean value) {
    super(value);
  }

  @Override
  public Boolean getBoolean() {
    return value;
  }
}
