// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.helper;

public final class StrUtil {
  private StrUtil() {
  }

  public static boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  public static String lowercase(String s) {
    return s == null ? null : s.toLowerCase();
  }

  public static String trunc(String s, int max) {
    return s == null || s.length() <= max ? s : s.substring(0, max) + "...";
  }
}
