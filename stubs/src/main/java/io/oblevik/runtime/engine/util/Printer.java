// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.util;

import java.util.Arrays;
import java.util.Collection;

public final class Printer {
  private Printer() {
  }

  public static String print(Collection<?> items, String title) {
    return print(items, title, 0, null);
  }

  public static String print(Object[] items, String title) {
    return print(items == null ? null : Arrays.asList(items), title);
  }

  public static String print(Collection<?> items, String title, int limit, Formatter fmt) {
    if (items == null) {
      return title + ": null";
    }
    StringBuilder sb = new StringBuilder(title).append(" (").append(items.size()).append("):");
    int i = 0;
    for (Object o : items) {
      if (limit > 0 && i++ >= limit) {
        sb.append(Separator.DEFAULT.getValue()).append("  ...");
        break;
      }
      sb.append(Separator.DEFAULT.getValue()).append("  ").append(fmt != null ? fmt.format(o) : String.valueOf(o));
    }
    return sb.toString();
  }
}
