/*
 * Extends the shared domain cache for studio use: it times the inherited domain lookups under a
 * profiler and adds head, session and collection lookups. Each added lookup normalizes the profile
 * code and then delegates to the inherited domainCacheManager, viewed as a
 * StudioDomainCacheManager, which revalidates and loads trees on demand. The inherited
 * isUserRelated check decides whether a collection lookup goes to the current user's session tree
 * or to the head tree.
 */
package io.oblevik.core.domain;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.common.profiler.ProfilerManager;

@Slf4j
public class StudioDomainCache extends MpDomainCache {

  private final UserRegionVersionProvider userRegionVersionProvider;

  public StudioDomainCache(UserRegionVersionProvider userRegionVersionProvider) {
    this.userRegionVersionProvider = userRegionVersionProvider;
  }

  @Override
  public DomainObject getDomain(String profileCode, String objectPath) {
    // Only wraps the inherited call so its duration is recorded under domainCache and getDomain;
    // the result is passed through unchanged.
    return ProfilerManager
        .doProfile("domainCache", "getDomain", () -> super.getDomain(profileCode, objectPath));
  }

  @Override
  public DomainObject getDomainWithAllVersions(String profileCode, String objectPath) {
    return ProfilerManager.doProfile("domainCache",
        "getDomain.withAllVersions",
        () -> super.getDomainWithAllVersions(profileCode, objectPath));
  }

  public DomainObject getHeadDomain(String profileCode, String userName, String objectPath) {
    return getHeadDomain(profileCode, userName, objectPath, null);
  }

  public DomainObject getHeadDomain(String profileCode, String userName, String objectPath,
      RegionVersionIdentifier versionIdentifier) {
    // The whole lookup, including fetching the user's region versions, is timed as one profiled
    // call.
    return ProfilerManager.doProfile("domainCache", "getHeadDomain", () -> {
      log.debug("enter getHeadDomain, profile={}, user={}, path={}, ver={}", profileCode, userName,
          objectPath, versionIdentifier);

      String profile = normalizeCode(profileCode);
      String path = normalizePath(objectPath);
      // A null identifier gives a null configuration, which is passed on as is.
      EffectiveVersionConfiguration configuration = getEffectiveConfiguration(versionIdentifier);

      // The user's region versions become part of the key the manager builds, so different version
      // sets get separate cached trees.
      Set<RegionVersion> userVersions = userRegionVersionProvider.get(profileCode, userName);
      return cacheManager().getByPath(profile, path, configuration, userVersions);
    });
  }

  public List<DomainObjectType> getRootCollection(String profileCode) {
    // Null collection and parent codes make the manager return the tree's root types.
    return getHeadOrSessionRootCollection(normalizeCode(profileCode), null, null);
  }

  public boolean hasRootInCache(String profileCode) {
    return cacheManager().hasRootInCache(normalizeCode(profileCode));
  }

  public DomainObjectType getCollection(String profileCode, String collectionCode,
      String parentTypeCode) {
    List<DomainObjectType> result =
        getHeadOrSessionRootCollection(normalizeCode(profileCode), collectionCode, parentTypeCode);

    // Yields null when the manager returns an empty list, as it does when the cached tree has no
    // root.
    return result.isEmpty() ? null : result.get(0);
  }

  public void invalidateProfile(String profile) {
    cacheManager().invalidateProfile(profile);
  }

  public boolean isValid(String profileCode, Set<Integer> userVersions) {
    // When isHeadRelated is true, the method answers true without consulting the manager;
    // otherwise validity is checked for the session's user.
    return isHeadRelated() || domainCacheManager
        .isValid(profileCode, sessionProvider.getUsername(), userVersions);
  }

  private StudioDomainCacheManager cacheManager() {
    // Assumes the inherited manager is a StudioDomainCacheManager; any other type makes this cast
    // throw ClassCastException.
    return (StudioDomainCacheManager) domainCacheManager;
  }

  private EffectiveVersionConfiguration getEffectiveConfiguration(
      RegionVersionIdentifier versionIdentifier) {
    return versionIdentifier != null
        ? EffectiveVersionConfiguration.withEffectiveVersions(Set.of(versionIdentifier))
        : null;
  }

  private List<DomainObjectType> getHeadOrSessionRootCollection(String profile,
      String collectionCode, String parentTypeCode) {
    // Session lookups are keyed by the current session user's open session, and head lookups by
    // the profile with no session.
    return isUserRelated()
        ? cacheManager().getSessionCollection(profile, sessionProvider.getUsername(), parentTypeCode,
        collectionCode)
        : cacheManager().getHeadCollection(profile, parentTypeCode, collectionCode);
  }
}
