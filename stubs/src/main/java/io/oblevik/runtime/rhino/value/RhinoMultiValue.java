// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino.value;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

public class RhinoMultiValue {
  private final MultiValue[] rows;

  public RhinoMultiValue(ParamValue pv) {
    this.rows = pv.rows().toArray(new MultiValue[0]);
  }

  public MultiValue[] raw() {
    return rows;
  }

  public int size() {
    return rows.length;
  }

  public Object get(int row, int col) {
    return rows[row].unwrap()[col];
  }

  public Object get() {
    return rows.length == 0 ? null : get(0, 0);
  }

  @Override
  public String toString() {
    return java.util.Arrays.toString(rows);
  }
}
