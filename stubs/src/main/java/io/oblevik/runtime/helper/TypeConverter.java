// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.helper;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class TypeConverter {
  private static final TypeConverter INSTANCE = new TypeConverter();
  private static final Map<Class<?>, Type> TYPES = Map.of(NumberHolder.class, OblevikContext.getNumberType(),
      IntegerHolder.class, OblevikContext.getIntegerType(), BooleanHolder.class, OblevikContext.getBooleanType(),
      DateHolder.class, OblevikContext.getDatetimeType());

  public static TypeConverter getInstance() {
    return INSTANCE;
  }

  public Type getType(Class<? extends ValueHolder> holderClass) {
    return TYPES.getOrDefault(holderClass, OblevikContext.getStringType());
  }

  public Object toHolder(Object raw, Class<?> holderClass) {
    if (raw == null || holderClass.isInstance(raw)) {
      return raw;
    }
    return getType(holderClass.asSubclass(ValueHolder.class)).decode(raw instanceof ValueHolder ? ((ValueHolder) raw).getString() : raw.toString());
  }

  public BigDecimal getDecimal(Object value) {
    if (value == null || value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof ValueHolder) {
      return ((ValueHolder) value).getBigDecimal();
    }
    if (value instanceof Number) {
      return new BigDecimal(value.toString());
    }
    String s = value.toString().trim();
    return s.isEmpty() ? null : new BigDecimal(s.replace(',', '.'));
  }

  public Boolean getBoolean(String value) {
    ValueHolder h = OblevikContext.getBooleanType().decode(value);
    return h == null ? null : h.getBoolean();
  }

  public Date getDate(ValueHolder holder) {
    return holder == null ? null : holder instanceof DateHolder ? holder.getDate() : OblevikContext.getDatetimeType().decode(holder.getString()).getDate();
  }

  public int toIntegerHolder(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    Integer i = value == null ? null : OblevikContext.getIntegerType().decode(value.toString()).getInteger();
    return i == null ? 0 : i;
  }
}
