// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import java.util.Objects;

public class RhinoUtil {
  public Object nvl(Object value, Object defaultValue) {
    return value != null ? value : defaultValue;
  }

  public boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
