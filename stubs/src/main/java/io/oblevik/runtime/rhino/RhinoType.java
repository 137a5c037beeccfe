// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.helper.TypeConverter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class RhinoType {
  private static final TypeConverter TC = TypeConverter.getInstance();

  public Integer getInteger(Object x) {
    BigDecimal d = getDecimal(x);
    return d == null ? null : d.intValue();
  }

  public Double getNumber(Object x) {
    BigDecimal d = getDecimal(x);
    return d == null ? null : d.doubleValue();
  }

  public Double getNumber(Object x, int scale) {
    BigDecimal d = getDecimal(x, scale);
    return d == null ? null : d.doubleValue();
  }

  public BigDecimal getDecimal(Object x) {
    return TC.getDecimal(x);
  }

  public BigDecimal getDecimal(Object x, int scale) {
    BigDecimal d = getDecimal(x);
    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
  }

  public Date getDate(Object x) {
    if (x == null || x instanceof Date) {
      return (Date) x;
    }
    return x instanceof ValueHolder ? TC.getDate((ValueHolder<?>) x) : ((DateHolder) OblevikContext.getDatetimeType().decode(x.toString())).getDate();
  }

  public Boolean getBoolean(Object x) {
    if (x == null || x instanceof Boolean) {
      return (Boolean) x;
    }
    return x instanceof ValueHolder ? ((ValueHolder<?>) x).getBoolean() : TC.getBoolean(x.toString());
  }

  public String getString(Object x) {
    return x == null ? null : x instanceof ValueHolder ? ((ValueHolder<?>) x).getString() : x.toString();
  }
}
