// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.cache;

import io.oblevik.runtime.model.RegionVersion;
import java.util.Set;

public interface UserRegionVersionProvider {
  Set<RegionVersion> get(String profile, String user);
}
