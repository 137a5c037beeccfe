// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.utils;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import java.util.Date;

public final class HprDate {
  private HprDate() {
  }

  public static String formatTimestamp(long time) {
    return SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
  }

  public static String formatTimestamp(Date date) {
    return date == null ? null : formatTimestamp(date.getTime());
  }
}
