// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.RegionVersion;

import java.time.temporal.TemporalUnit;
import java.util.List;
import java.util.Set;

/** A complete domain cache manager (head and session trees per profile). */
public interface DomainCacheManager extends DomainCacheAccess {

  Set<String> getAllProfiles();

  boolean hasRootInCache(String profile);

  DomainObject getByPath(String profile, String path);

  DomainObject getByPath(String profile, String path, EffectiveVersionConfiguration configuration,
      Set<RegionVersion> userVersions);

  DomainObject getSessionElementByPath(String profile, String user, String path, EffectiveVersionConfiguration configuration);

  boolean wasSomethingChange();

  void invalidateAllCaches();

  void invalidateTreeVersionCachesAfter(int value, TemporalUnit unit);

  List<DomainObjectType> getHeadCollection(String profile, String parentTypeCode, String collectionCode);

  List<DomainObjectType> getSessionCollection(String profile, String user, String parentTypeCode, String collectionCode);
}
