// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public class DateType extends Type {
  public DateType(String... patterns) {
    super(DateHolder.class, s -> new DateHolder(parse(s.trim(), patterns)));
  }

  private static Date parse(String s, String[] patterns) {
    if (s.isEmpty()) {
      return null;
    }
    for (String p : patterns) {
      ParsePosition pos = new ParsePosition(0);
      var fmt = SimpleDateFormatPool.get(p);
      fmt.setLenient(false);
      Date d = fmt.parse(s, pos);
      if (d != null && pos.getIndex() == s.length()) {
        return d;
      }
    }
    throw new IllegalArgumentException(new ParseException("not a date: " + s, 0));
  }
}
