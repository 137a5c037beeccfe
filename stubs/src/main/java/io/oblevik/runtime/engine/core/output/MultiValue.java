// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MultiValue {
  private final Object[] cells;
  private final Map<String, Integer> indexMap;

  public MultiValue(Object[] cells) {
    this(cells, Collections.emptyMap());
  }

  public MultiValue(Object[] cells, Map<String, Integer> indexMap) {
    this.cells = cells;
    this.indexMap = indexMap;
  }

  public int size() {
    return cells.length;
  }

  public Object get(int i) {
    return unwrap(cells[i]);
  }

  public Object[] all() {
    return cells;
  }

  public boolean isArray(int i) {
    return cells[i] instanceof ValueHolder[];
  }

  public ValueHolder getHolder(int i) {
    if (isArray(i)) {
      throw new GettingWrongTypeException("column " + i + " is an array");
    }
    return (ValueHolder) cells[i];
  }

  public ValueHolder getHolder(String code) {
    Integer i = indexMap.get(code);
    if (i == null) {
      throw new GettingWrongTypeException("no output level: " + code);
    }
    return getHolder(i);
  }

  public ValueHolder[] getArray(int i) {
    return isArray(i) ? (ValueHolder[]) cells[i] : new ValueHolder[] {getHolder(i)};
  }

  public String getString(String code) {
    return getHolder(code).getString();
  }

  public Integer getInteger(String code) {
    return getHolder(code).getInteger();
  }

  public BigDecimal getBigDecimal(int i) {
    return getHolder(i).getBigDecimal();
  }

  public Date getDate(int i) {
    return getHolder(i).getDate();
  }

  public Object[] unwrap() {
    Object[] raw = new Object[cells.length];
    for (int i = 0; i < cells.length; i++) {
      raw[i] = unwrap(cells[i]);
    }
    return raw;
  }

  private static Object unwrap(Object cell) {
    if (cell instanceof ValueHolder[]) {
      return Arrays.stream((ValueHolder[]) cell).map(ValueHolder::getValue).toArray();
    }
    return cell instanceof ValueHolder ? ((ValueHolder) cell).getValue() : cell;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    indexMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> m.put(e.getKey(), unwrap(cells[e.getValue()])));
    return m;
  }

  @Override
  public String toString() {
    return Arrays.deepToString(cells);
  }
}
