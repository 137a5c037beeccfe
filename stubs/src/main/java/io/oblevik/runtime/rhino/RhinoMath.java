// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RhinoMath {
  public BigDecimal round(Object x, int scale) {
    return new BigDecimal(x.toString()).setScale(scale, RoundingMode.HALF_UP);
  }

  public double max(double a, double b) {
    return Math.max(a, b);
  }

  public double min(double a, double b) {
    return Math.min(a, b);
  }
}
