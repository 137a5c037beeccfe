// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.types.date;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public final class SimpleDateFormatPool {
  private static final ThreadLocal<Map<String, SimpleDateFormat>> POOL = ThreadLocal.withInitial(HashMap::new);

  private SimpleDateFormatPool() {
  }

  public static SimpleDateFormat get(String pattern) {
    return POOL.get().computeIfAbsent(pattern, SimpleDateFormat::new);
  }
}
