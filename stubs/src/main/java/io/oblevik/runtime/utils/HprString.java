// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.utils;

public final class HprString {
  private HprString() {
  }

  public static String alignLeft(String s, int len) {
    StringBuilder sb = new StringBuilder(String.valueOf(s));
    while (sb.length() < len) {
      sb.append(' ');
    }
    return sb.toString();
  }
}
