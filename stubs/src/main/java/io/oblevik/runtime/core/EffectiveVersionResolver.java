// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EffectiveVersionResolver {
  private final ThreadLocal<Map<String, String>> versions = ThreadLocal.withInitial(HashMap::new);
  private final ThreadLocal<Date> date = new ThreadLocal<>();

  private static String key(String profile, String region) {
    return (profile == null ? "" : profile) + "/" + region;
  }

  public void setVersion(String profile, String region, String version) {
    versions.get().put(key(profile, region), version);
  }

  public void clearVersion(String profile, String region) {
    versions.get().remove(key(profile, region));
  }

  public void clearVersions() {
    versions.get().clear();
  }

  public String getVersion(String profile, String region) {
    Map<String, String> m = versions.get();
    return m.getOrDefault(key(profile, region), m.get(key(null, region)));
  }

  public void setEffectiveDate(Date d) {
    date.set(d);
  }

  public Date getEffectiveDate() {
    Date d = date.get();
    return d != null ? d : new Date();
  }

  public void clearEffectiveDate() {
    date.remove();
  }
}
