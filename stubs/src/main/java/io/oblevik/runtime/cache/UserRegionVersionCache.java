// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.cache;

import io.oblevik.runtime.core.Jdbc;
import io.oblevik.runtime.model.RegionVersion;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class UserRegionVersionCache implements UserRegionVersionProvider {
  private final Jdbc jdbc;
  private final Map<String, Set<RegionVersion>> cache = new ConcurrentHashMap<>();

  public UserRegionVersionCache(Jdbc jdbc) {
    this.jdbc = jdbc;
  }

  @Override
  public Set<RegionVersion> get(String profile, String user) {
    return cache.computeIfAbsent(profile + "|" + user, k -> jdbc.query("select rv.id, r.code, rv.versionnumber from @userregionversion urv"
        + " join @regionversion rv on rv.id = urv.regionversion_id join @region r on r.id = rv.region_id"
        + " where r.profile_code = ? and urv.username = ? and rv.archive = 0", profile, user).stream()
        .map(r -> new RegionVersion(((Number) r.get("id")).intValue(), (String) r.get("code"), (String) r.get("versionnumber")))
        .collect(Collectors.toSet()));
  }

  public void invalidateForProfile(String profile) {
    cache.keySet().removeIf(k -> k.startsWith(profile + "|"));
  }

  public void invalidateForUser(String user) {
    cache.keySet().removeIf(k -> k.endsWith("|" + user));
  }
}
