// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.type;

import io.oblevik.runtime.engine.core.output.GettingWrongTypeException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public abstract class ValueHolder<T> implements Comparable<ValueHolder<?>> {
  protected final T value;

  protected ValueHolder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public String getString() {
    return value == null ? null : value.toString();
  }

  public BigDecimal getBigDecimal() {
    throw new GettingWrongTypeException("not a number: " + this);
  }

  public Integer getInteger() {
    BigDecimal d = getBigDecimal();
    return d == null ? null : d.intValue();
  }

  public Double getDouble() {
    BigDecimal d = getBigDecimal();
    return d == null ? null : d.doubleValue();
  }

  public Boolean getBoolean() {
    throw new GettingWrongTypeException("not a boolean: " + this);
  }

  public boolean booleanValue() {
    return Boolean.TRUE.equals(getBoolean());
  }

  public Date getDate() {
    throw new GettingWrongTypeException("not a date: " + this);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compareTo(ValueHolder<?> o) {
    if (value == null || o.value == null) {
      return value == null ? (o.value == null ? 0 : -1) : 1;
    }
    if (value instanceof Comparable && value.getClass() == o.value.getClass()) {
      return ((Comparable) value).compareTo(o.value);
    }
    return getString().compareTo(o.getString());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ValueHolder && Objects.equals(value, ((ValueHolder<?>) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return getString();
  }
}
