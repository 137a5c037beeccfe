// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.evict;

import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.model.MpParameter;

public class ParamEvictor {
  private final PreparedParamCache cache;

  public ParamEvictor(PreparedParamCache cache) {
    this.cache = cache;
  }

  public void evict() {
    long now = System.currentTimeMillis();
    for (CacheEntry<PreparedParameter> e : cache.list()) {
      MpParameter p = (MpParameter) e.getValue().getMetadata();
      if (p.isAutoRefresh() && p.getLoadedAt() != null && now - p.getLoadedAt().getTime() >= periodMillis(p.getAutoRefreshPeriod())) {
        cache.invalidate(e.getKey());
      }
    }
  }

  static long periodMillis(String period) {
    if (period == null || period.isBlank()) {
      return Long.MAX_VALUE;
    }
    String p = period.trim().toLowerCase();
    char unit = p.charAt(p.length() - 1);
    long n = Long.parseLong(Character.isDigit(unit) ? p : p.substring(0, p.length() - 1).trim());
    return n * (unit == 'd' ? 86_400_000L : unit == 'h' ? 3_600_000L : unit == 'm' ? 60_000L : 1000L);
  }
}
