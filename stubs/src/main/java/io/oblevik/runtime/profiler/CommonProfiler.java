// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonProfiler {
  private final Map<String, ProfilerStat> stats = new ConcurrentHashMap<>();

  public void addTime(String key, long time) {
    stats.computeIfAbsent(key, ProfilerStat::new).add(time);
  }

  public List<ProfilerStat> getStatistics() {
    return new ArrayList<>(stats.values());
  }

  public void clear() {
    stats.clear();
  }
}
