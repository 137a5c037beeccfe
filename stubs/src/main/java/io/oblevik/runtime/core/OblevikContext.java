// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam.CtxAttrType;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanType;
import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.types.string.StringHolder;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OblevikContext implements ParamContext {
  protected static final Object SKIP_PARENT = new Object();
  private static final Type INTEGER = new IntegerType();
  private static final Type NUMBER = new NumberType();
  private static final Type BOOLEAN = new BooleanType();
  private static final Type DATE = new DateType("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
  private static final Type DATETIME = new DateType("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd");
  private static final Type STRING = new Type(StringHolder.class, StringHolder::new);

  private final Map<String, Object> values = new HashMap<>();
  private Object[][] levelValues;

  public OblevikContext set(String path, Object value) {
    return set(path, null, value);
  }

  /** Stores a value under the path; the type (null: unknown) is for subclasses that keep it. */
  public OblevikContext set(String path, String type, Object value) {
    values.put(path, value);
    return this;
  }

  public Object get(@CtxPathParam(allowed = {CtxAttrType.VALUE, CtxAttrType.NODE, CtxAttrType.COLLECTION}) String path) {
    Object v = values.get(path);
    return v != null ? v : getNull();
  }

  protected Object getNull() {
    return null;
  }

  public String getString(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
    ValueHolder<?> h = holder(path, STRING);
    return h == null ? null : h.getString();
  }

  public BigDecimal getNumber(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
    ValueHolder<?> h = holder(path, NUMBER);
    return h == null ? null : h.getBigDecimal();
  }

  public Integer getInteger(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
    ValueHolder<?> h = holder(path, INTEGER);
    return h == null ? null : h.getInteger();
  }

  public Boolean getBoolean(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
    ValueHolder<?> h = holder(path, BOOLEAN);
    return h == null ? null : h.getBoolean();
  }

  public Date getDate(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
    ValueHolder<?> h = holder(path, DATETIME);
    return h == null ? null : h.getDate();
  }

  private ValueHolder<?> holder(String path, Type type) {
    Object v = get(path);
    if (v == null || v == SKIP_PARENT) {
      return null;
    }
    if (v instanceof ValueHolder) {
      return (ValueHolder<?>) v;
    }
    if (v instanceof Date && type == DATETIME) {
      return new io.oblevik.runtime.engine.types.date.DateHolder((Date) v);
    }
    return type.decode(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
  }

  @Override
  public Object[][] getLevelValues() {
    return levelValues;
  }

  @Override
  public void setLevelValues(Object[]... levelValues) {
    this.levelValues = levelValues;
  }

  public static Type getIntegerType() {
    return INTEGER;
  }

  public static Type getNumberType() {
    return NUMBER;
  }

  public static Type getBooleanType() {
    return BOOLEAN;
  }

  public static Type getDateType() {
    return DATE;
  }

  public static Type getDatetimeType() {
    return DATETIME;
  }

  public static Type getLocalDateType() {
    return DATE;
  }

  public static Type getLocalDateTimeType() {
    return DATETIME;
  }

  public static Type getStringType() {
    return STRING;
  }
}
