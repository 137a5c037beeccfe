// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler;

public class ProfilerStat {
  private final String key;
  private long count;
  private long total;
  private long max;

  public ProfilerStat(String key) {
    this.key = key;
  }

  synchronized void add(long time) {
    count++;
    total += time;
    max = Math.max(max, time);
  }

  public String getKey() {
    return key;
  }

  @Override
  public synchronized String toString() {
    return String.format("%-60s count=%8d total=%10d ms avg=%8.2f ms max=%8d ms", key, count, total, count == 0 ? 0.0 : (double) total / count, max);
  }
}
