// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.utils;

import java.util.Date;

public final class DateFormatUtils {
  private DateFormatUtils() {
  }

  public static String formatDateTimeWithMillis(Date date) {
    return HprDate.formatTimestamp(date);
  }
}
