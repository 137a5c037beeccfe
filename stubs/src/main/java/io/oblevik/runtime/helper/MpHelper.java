// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.helper;

import java.util.Arrays;
import java.util.Collections;

public class MpHelper {
  public String createInListPattern(int n) {
    return String.join(",", Collections.nCopies(Math.max(n, 1), "?"));
  }

  public String[] normalize(String[] row) {
    String[] out = new String[row.length];
    for (int i = 0; i < row.length; i++) {
      out[i] = row[i] == null || row[i].isBlank() ? null : row[i].trim();
    }
    return out;
  }

  public String[] ensureLength(String[] row, int len) {
    return row.length >= len ? row : Arrays.copyOf(row, len);
  }
}
