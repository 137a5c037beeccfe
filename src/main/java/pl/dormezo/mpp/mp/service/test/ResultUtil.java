/*
 * Renders result values as text. ValueHolder arrays print as "[a, b]" using each holder's
 * getString, and other object arrays use Arrays.toString. Single holders use getString, Timestamp
 * and Date values go through DateUtil, and anything else uses toString. A null result in any of
 * these paths ends up as the text "null".
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import pl.dormezo.mpp.utils.DateUtil;

public class ResultUtil {

  public static String valueToString(Object value) {
    String str = convertToString(value);
    // formatHolder gives null for a null holder or a null getString, and that becomes "null" here.
    return str != null ? str : "null";
  }

  private static String convertToString(Object value) {
    if (value instanceof ValueHolder[]) {
      return formatHolderArray((ValueHolder[]) value);
    }
    if (value instanceof Object[]) {
      return Arrays.toString((Object[]) value);
    }
    if (value instanceof ValueHolder) {
      return formatHolder((ValueHolder) value);
    }
    // Timestamp extends Date, so it must be tested first or timestamps would be printed by
    // printDate.
    if (value instanceof Timestamp) {
      return DateUtil.printTimestamp((Timestamp) value);
    }
    if (value instanceof Date) {
      return DateUtil.printDate((Date) value);
    }
    return Objects.toString(value, "null");
  }

  /**
   * Holders with text "1" and "2" give "[1, 2]". A null element prints as "null" because
   * StringBuilder appends a null String that way.
   */
  private static String formatHolderArray(ValueHolder[] array) {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(formatHolder(array[i]));
    }
    sb.append(']');
    return sb.toString();
  }

  private static String formatHolder(ValueHolder h) {
    return h != null ? h.getString() : null;
  }
}
