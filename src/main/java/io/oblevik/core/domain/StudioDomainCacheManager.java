/*
 * Serves domain objects and type collections from trees cached in CoreDomainCache. It builds a
 * TreeKey from profile, open session id and effective version ids, and loads the tree through
 * MpDomainCacheProvider on a miss. Every lookup first asks the controller to revalidate, so a
 * change in the database's last-update time clears all cached trees before the key is looked up.
 * Head lookups use session id -1 and session lookups use the user's open session id. A tree
 * without a root is cached as empty and answered with null or an empty list.
 */
package io.oblevik.core.domain;

import static pl.dormezo.hyperon.common.utils.LoginHelper.getCurrentUserName;

import io.oblevik.runtime.core.domain.DomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import java.time.temporal.TemporalUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioDomainCacheManager implements DomainCacheManager {

  private static final Logger log = LoggerFactory.getLogger(StudioDomainCacheManager.class);
  private final MpDomainCacheProvider cacheProvider;
  /**
   * Used for revalidation before each lookup; the cache is taken from the controller at
   * construction, so both act on the same instance.
   */
  private final CoreDomainCacheController controller;

  private final CoreDomainCache cache;

  public StudioDomainCacheManager(MpDomainCacheProvider cacheProvider,
      CoreDomainCacheController controller) {
    this.cacheProvider = cacheProvider;
    this.controller = controller;
    this.cache = controller.cache();
  }

  public Set<String> getProfiles() {
    return cache.getProfiles();
  }

  @Override
  public Set<String> getAllProfiles() {
    return getProfiles();
  }

  @Override
  public boolean hasRootInCache(String profile) {
    return cache.hasRootInCache(profile);
  }

  @Override
  public DomainObject getByPath(String profile, String path) {
    return getByPath(profile, path, null);
  }

  @Override
  public DomainObject getByPath(String profile, String path,
      EffectiveVersionConfiguration configuration) {
    return getByPath(profile, path, configuration, Collections.emptySet());
  }

  @Override
  public DomainObject getByPath(String profile, String path,
      EffectiveVersionConfiguration configuration, Set<RegionVersion> userVersions) {
    // The key depends on the current login user's effective versions as well as on the profile.
    controller.revalidateCache();
    TreeKey key = createKey(profile, configuration, userVersions);
    TreeValue value = cache.get(key, () -> createTree(key));

    // A null tree means the provider's tree had no root, so no object is found.
    return value
        .tree != null ? value.tree.getObjectsByPath(path) : null;
  }

  @Override
  public DomainObject getSessionElementByPath(String profileCode, String user, String path) {
    return getSessionElementByPath(profileCode, user, path, null);
  }

  @Override
  public DomainObject getSessionElementByPath(String profileCode, String user, String path,
      EffectiveVersionConfiguration configuration) {
    controller.revalidateCache();
    Optional<OpenSession> openSession = cacheProvider.getOpenSessionForUser(profileCode, user);
    // With no open session the id is -1. TreeKey also maps 0 or any negative id to -1, so such
    // users share the head-style key for their profile and versions.
    int sid = (int) openSession.map(OpenSession::getId).orElse(-1);
    TreeKey key = createKey(profileCode, user, configuration, sid);
    TreeValue value = cache.get(key, () -> createTree(key));

    return value.tree != null ? value.tree.getObjectsByPath(path)
        : null;
  }

  @Override
  public boolean wasSomethingChange() {
    // Always reports no change; staleness is handled by revalidation instead.
    return false;
  }

  @Override
  public void invalidateAllCaches() {
    cache.invalidate();
  }

  /**
   * Does nothing; cached trees leave through revalidation, eviction and the invalidate methods.
   */
  @Override
  public void invalidateTreeVersionCachesAfter(int invalidateValue, TemporalUnit unit) {
  }

  public void invalidateProfile(String profile) {
    cache.invalidateProfile(profile);
  }

  @Override
  public List<DomainObjectType> getHeadCollection(String profile, String parentTypeCode,
      String collectionCode) {
    controller.revalidateCache();
    // Keyed like a head tree for the current login user, with no effective version configuration.
    TreeKey key = createKey(profile);
    TreeValue value = cache.get(key, () -> createTree(key));

    return value.tree != null ? getCollections(parentTypeCode, collectionCode, value.tree)
        : Collections.emptyList();
  }

  @Override
  public List<DomainObjectType> getSessionCollection(String profile, String user,
      String parentTypeCode, String collectionCode) {
    controller.revalidateCache();
    // Same session lookup as in getSessionElementByPath: no open session gives -1.
    int sid = (int) cacheProvider.getOpenSessionForUser(profile, user)
        .map(OpenSession::getId)
        .orElse(-1);
    TreeKey key = createKey(profile, user, null, sid);
    TreeValue value = cache.get(key, () -> createTree(key));

    return value.tree != null ? getCollections(parentTypeCode, collectionCode, value.tree)
        : Collections.emptyList();
  }

  @Override
  public boolean isValid(String profile, String user, Set<Integer> userVersions) {
    controller.revalidateCache();
    int sid = (int) cacheProvider.getOpenSessionForUser(profile, user)
        .map(OpenSession::getId)
        .orElse(-1);
    TreeKey key = createKey(profile, user, null, sid);
    TreeValue value = cache.get(key, () -> createTree(key));
    // A value with no root counts as valid; otherwise the tree's own check decides.
    return value.tree == null || value.tree.isValid();
  }

  private TreeDomain createTree(TreeKey key) {
    // The tree is built from exactly the key's profile, session id and version ids, so the cached
    // value matches its key.
    return cacheProvider.createTree(key.profile, key.sid, key.versionIds);
  }

  private TreeKey createKey(String profile, EffectiveVersionConfiguration conf,
      Set<RegionVersion> userVersions) {
    String user = getCurrentUserName();
    // This overload also takes the user's region versions; the session and head-collection keys
    // use the three-argument overload without them.
    Set<Integer> versionIds = cacheProvider.getEffectiveVersionIds(user,
        profile, conf, userVersions);

    return new TreeKey(profile, versionIds);
  }

  private TreeKey createKey(String profile, String user, EffectiveVersionConfiguration configuration,
      int sid) {
    Set<Integer> versionIds =
        cacheProvider.getEffectiveVersionIds(user, profile, configuration);

    return new TreeKey(profile, sid, versionIds);
  }

  private TreeKey createKey(String profile) {
    return createKey(profile, getCurrentUserName(), null, -1);
  }

  private List<DomainObjectType> getCollections(String parentTypeCode, String collectionCode,
      TreeDomain tree) {
    // Both codes must be non-blank to fetch a single type; if either is blank, as with parent A
    // and an empty collection code, all root types are returned.
    return StringUtils.isNoneBlank(parentTypeCode, collectionCode)
        ? List.of(tree.getType(parentTypeCode, collectionCode))
        : tree.getRootTypes();
  }
}
