// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.version.system;

import io.oblevik.runtime.core.Jdbc;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class SystemVersionCache {
  private final Jdbc jdbc;
  private final Map<String, SortedSet<Integer>> cache = new ConcurrentHashMap<>();

  public SystemVersionCache(Jdbc jdbc) {
    this.jdbc = jdbc;
  }

  public SortedSet<Integer> get(String profile) {
    return cache.computeIfAbsent(profile, p -> {
      SortedSet<Integer> ids = new TreeSet<>();
      jdbc.query("select rv.id from @regionversion rv join @region r on r.id = rv.region_id where r.profile_code = ? and rv.active = 1"
          + " and rv.archive = 0", p).forEach(r -> ids.add(((Number) r.get("id")).intValue()));
      return ids;
    });
  }

  public void invalidate(String profile) {
    cache.remove(profile);
  }
}
