// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.util;

import java.util.ArrayList;
import java.util.List;

public final class EngineUtil {
  private EngineUtil() {
  }

  public static String[] split(String text, char sep) {
    return split(text, sep, 0);
  }

  public static String[] split(String text, char sep, int limit) {
    List<String> out = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == sep && (limit <= 0 || out.size() < limit - 1)) {
        out.add(text.substring(start, i).trim());
        start = i + 1;
      }
    }
    out.add(text.substring(start).trim());
    return out.toArray(new String[0]);
  }
}
