// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.TreeDomain;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the head tree of each profile and the session trees of each user. */
public abstract class AbstractDomainCacheManager implements DomainCacheAccess {
  protected final MpDomainCacheProvider cacheProvider;
  protected final MpDomainRefreshController refreshController;
  protected final Map<String, TreeDomain> headElementsByProfiles = new ConcurrentHashMap<>();
  protected final Map<CacheKey, TreeDomain> sessionElementsByCacheKey = new ConcurrentHashMap<>();

  protected AbstractDomainCacheManager(MpDomainCacheProvider cacheProvider, MpDomainRefreshController refreshController) {
    this.cacheProvider = cacheProvider;
    this.refreshController = refreshController;
  }

  public abstract DomainObject getSessionElementByPath(String profile, String user, String path,
      EffectiveVersionConfiguration configuration);

  @Override
  public DomainObject getSessionElementByPath(String profile, String user, String path) {
    return getSessionElementByPath(profile, user, path, null);
  }

  /** Rebuilds the user's session tree (head elements overlaid with the user's open work session). */
  protected void refreshSessionsOfProfileAndUser(String profile, String user, EffectiveVersionConfiguration configuration) {
    int sid = cacheProvider.getOpenSessionForUser(profile, user).map(OpenSession::getId).orElse(-1);
    CacheKey key = cacheProvider.createCacheKeyByConfiguration(user, profile, configuration);
    TreeDomain tree = cacheProvider.createTree(profile, sid, key.versionIds());
    if (tree.isAnyRoot()) {
      sessionElementsByCacheKey.put(key, tree);
    } else {
      sessionElementsByCacheKey.remove(key);
    }
  }

  protected void refreshHeads(String profile) {
    refreshHeads(profile, null);
  }

  protected void refreshHeads(String profile, EffectiveVersionConfiguration configuration) {
    TreeDomain tree = cacheProvider.createDomainTree(profile, configuration, Collections.emptySet());
    if (tree.isAnyRoot()) {
      headElementsByProfiles.put(profile, tree);
    } else {
      headElementsByProfiles.remove(profile);
    }
  }

  public boolean hasRootInCache(String profile) {
    return headElementsByProfiles.containsKey(profile);
  }

  @Override
  public void invalidateAllCaches() {
    headElementsByProfiles.clear();
    sessionElementsByCacheKey.clear();
  }

  protected boolean containsProfileCode(String profile, CacheKey key) {
    return profile.equals(key.profile());
  }
}
