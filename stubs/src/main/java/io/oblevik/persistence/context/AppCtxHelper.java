// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.context;

/** Splits context paths like "policy.insured[0].name" into tokens; dots inside brackets do not split. */
public final class AppCtxHelper {

  private AppCtxHelper() {
  }

  private static int firstSeparator(String path) {
    int depth = 0;
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c == '[') {
        depth++;
      } else if (c == ']') {
        depth--;
      } else if (c == '.' && depth == 0) {
        return i;
      }
    }
    return -1;
  }

  public static String getFirstToken(String path) {
    int i = firstSeparator(path);
    return i < 0 ? path : path.substring(0, i);
  }

  public static String skipFirstToken(String path) {
    int i = firstSeparator(path);
    return i < 0 ? "" : path.substring(i + 1);
  }
}
