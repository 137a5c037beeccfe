// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.output;

import java.util.Arrays;
import java.util.List;

public class ParamValueImpl implements ParamValue {
  private final List<MultiValue> rows;

  public ParamValueImpl(MultiValue[] rows) {
    this.rows = Arrays.asList(rows);
  }

  @Override
  public List<MultiValue> rows() {
    return rows;
  }

  @Override
  public String toString() {
    return "ParamValue" + rows;
  }
}
