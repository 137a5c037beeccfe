// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Set;

/** Region versions to use instead of the active (or the user's) ones; null means the defaults. */
public record EffectiveVersionConfiguration(Set<RegionVersionIdentifier> effectiveVersions) {

  public static EffectiveVersionConfiguration withEffectiveVersions(Set<RegionVersionIdentifier> versions) {
    return new EffectiveVersionConfiguration(Set.copyOf(versions));
  }
}
