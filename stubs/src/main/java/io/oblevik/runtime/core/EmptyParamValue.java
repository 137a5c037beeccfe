// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import java.util.Collections;
import java.util.List;

public class EmptyParamValue implements ParamValue {
  @Override
  public List<MultiValue> rows() {
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    return "ParamValue[]";
  }
}
