// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RhinoDate {
  public Date now() {
    return new Date();
  }

  public Date parse(String text, String pattern) throws ParseException {
    return SimpleDateFormatPool.get(pattern).parse(text);
  }

  public String format(Date date, String pattern) {
    return date == null ? null : SimpleDateFormatPool.get(pattern).format(date);
  }

  public Date addDays(Date date, int days) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTime();
  }

  public long daysBetween(Date from, Date to) {
    return (to.getTime() - from.getTime()) / 86_400_000L;
  }
}
