// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;

import java.util.Set;

/** What {@link MpDomainCache} needs from its manager. */
public interface DomainCacheAccess {

  DomainObject getByPath(String profile, String path, EffectiveVersionConfiguration configuration);

  DomainObject getSessionElementByPath(String profile, String user, String path);

  boolean isValid(String profile, String user, Set<Integer> userVersions);

  void invalidateAllCaches();
}
