// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.output;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface ParamValue extends Iterable<MultiValue> {
  List<MultiValue> rows();

  default int size() {
    return rows().size();
  }

  default MultiValue row(int i) {
    return rows().get(i);
  }

  default Object get() {
    return size() == 0 || row(0).size() == 0 ? null : row(0).unwrap()[0];
  }

  default BigDecimal getBigDecimal() {
    return size() == 0 ? null : row(0).getBigDecimal(0);
  }

  default Stream<MultiValue> stream() {
    return rows().stream();
  }

  @Override
  default Iterator<MultiValue> iterator() {
    return rows().iterator();
  }
}
