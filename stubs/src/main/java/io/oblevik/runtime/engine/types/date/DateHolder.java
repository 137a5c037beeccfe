// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import java.util.Date;

public class DateHolder extends ValueHolder<Date> {
  public DateHolder(Date value) {
    super(value);
  }

  @Override
  public Date getDate() {
    return value;
  }

  @Override
  public String getString() {
    return value == null ? null : SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss").format(value);
  }
}
