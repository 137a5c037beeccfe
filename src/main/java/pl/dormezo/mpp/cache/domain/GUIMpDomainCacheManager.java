/*
 * Keeps two levels of cached domain trees: a head tree per profile in headElementsByProfiles, and
 * per-user session trees in sessionElementsByCacheKey, both inherited from the base manager.
 * Lookups build a tree when it is missing and rebuild it when the GUI refresh controller reports
 * changes. Session rebuilds run through a SingleFlight keyed by profile, user and configuration,
 * and the controller's state checkpoint is published only after each rebuild. Edits from the GUI
 * patch a session tree in place, then resync the controller's state checkers, evict the tree, or
 * both. The profiles set records profiles for which a session tree was found.
 */
package pl.dormezo.mpp.cache.domain;

import io.oblevik.runtime.core.domain.AbstractDomainCacheManager;
import io.oblevik.runtime.core.domain.CacheKey;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.profiler.Profiler;
import pl.dormezo.hyperon.common.profiler.ProfilerManager;
import pl.dormezo.mpp.concurrent.SingleFlight;
import pl.dormezo.mpp.mp.service.test.BatchTesterState;

public class GUIMpDomainCacheManager extends AbstractDomainCacheManager {

    private static final Logger log = LoggerFactory.getLogger(GUIMpDomainCacheManager.class);

    /**
     * Default used by the two-argument constructor; the flag is passed straight to SingleFlight.
     */
    public static final boolean DEFAULT_REFRESH_COALESCING_ENABLED = true;

    /**
     * Concurrent set, so lookups can add and remove codes without external locking. Codes are
     * added in getSessionElementByPath and pruned in removeProfile.
     */
    private Set<String> profiles = new ConcurrentSkipListSet<>();
    private final SingleFlight<SessionRefreshKey, Void> refreshCoalescer;

    public GUIMpDomainCacheManager(MpDomainCacheProvider cacheProvider, GUIMpDomainRefreshController refreshController) {
        this(cacheProvider, refreshController, DEFAULT_REFRESH_COALESCING_ENABLED);
    }

    public GUIMpDomainCacheManager(MpDomainCacheProvider cacheProvider, GUIMpDomainRefreshController refreshController,
                                   boolean refreshCoalescingEnabled) {
        super(cacheProvider, refreshController);
        this.refreshCoalescer = new SingleFlight<>(refreshCoalescingEnabled);
    }

    /**
     * Returns a sorted copy, so callers cannot change the tracked set and get a stable snapshot
     * while it changes concurrently.
     */
    public Set<String> getProfiles() {
        log.trace("enter getProfiles()");
        return new TreeSet<>(profiles);
    }

    public Set<String> getAllProfiles() {
        return getProfiles();
    }

    /**
     * Skipped when getByPath has just built the head tree. Otherwise the tree is rebuilt only if
     * the controller reports a head change for the profile.
     */
    protected void makeExtraHeadRefresh(boolean refreshed, String profileCode, EffectiveVersionConfiguration configuration, Set<RegionVersion> userVersions) {
        if (refreshed)
            return;

        if(refreshController().wasSomethingChangeInHead(profileCode)){
            log.debug("something change in domain's head for profile:{}, refreshing head cache", profileCode);
            refreshHeads(profileCode, configuration, userVersions);
        }
    }

    /**
     * The branch depends on whether a session tree exists for the key built from user, profile and
     * configuration. If it is missing, the tree is built on demand and the profile is recorded
     * when the build succeeds. If it exists, it is rebuilt only when no batch test is running and
     * the controller reports changes for this user; if no tree is there afterwards, the profile is
     * pruned. The map is read again after a refresh, since the refresh may have stored a new tree.
     */
    public DomainObject getSessionElementByPath(String profileCode, String user, String path, EffectiveVersionConfiguration configuration) {
        log.trace("enter getSessionElementByPath(profile={},user={}, path={})", profileCode, user, path);
        // Captured before the cache check and handed to the coalescer along with the refresh.
        long arrivalNanos = System.nanoTime();
        if (sessionElementsByCacheKey.get(cacheProvider.createCacheKeyByConfiguration(user, profileCode, configuration)) == null) {
            try (Profiler.Monitor monit = ProfilerManager.startProfile("domainCache", "refreshSessionsOfProfileAndUser-onDemand")) {
                refreshSessionsCoalesced(profileCode, user, configuration, arrivalNanos);
            }
            CacheKey key = cacheProvider.createCacheKeyByConfiguration(user, profileCode, configuration);
            TreeDomain tree = sessionElementsByCacheKey.get(key);
            if (tree == null)
                return null;
            else {
                profiles.add(profileCode);
                return tree.getObjectsByPath(path);
            }
        } else {
            if (BatchTesterState.isNotRunning()) {
                if (refreshController().wasSomethingChange(profileCode, user)) {
                    try (Profiler.Monitor monit = ProfilerManager.startProfile("domainCache", "refreshSessionsOfProfileAndUser-afterChanges")) {
                        refreshSessionsCoalesced(profileCode, user, configuration, arrivalNanos);
                    }
                }
            }
            CacheKey key = cacheProvider.createCacheKeyByConfiguration(user, profileCode, configuration);
            TreeDomain tree = sessionElementsByCacheKey.get(key);
            if (tree == null) {
                removeProfile(profileCode);
                return null;
            } else {
                return tree.getObjectsByPath(path);
            }
        }
    }

    /**
     * Captures the controller's state checkers before the base rebuild and publishes them only
     * after it returns; if the rebuild throws, nothing is published.
     */
    @Override
    protected void refreshSessionsOfProfileAndUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        GUIMpDomainRefreshController.StateCheckpoint checkpoint = refreshController().captureStateCheckers(profileCode, user);
        super.refreshSessionsOfProfileAndUser(profileCode, user, configuration);
        checkpoint.publish();
    }

    /**
     * Called from GUIMpDomainCache.getRootCollection; does nothing unless the controller reports
     * changes for this profile and user.
     */
    void refreshSessionsIfChanged(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        long arrivalNanos = System.nanoTime();
        if (refreshController().wasSomethingChange(profileCode, user)) {
            refreshSessionsCoalesced(profileCode, user, configuration, arrivalNanos);
        }
    }

    /**
     * Every session rebuild in this class goes through here, so it always passes the checkpointing
     * override to the SingleFlight.
     */
    private void refreshSessionsCoalesced(String profileCode, String user,
                                          EffectiveVersionConfiguration configuration, long arrivalNanos) {
        refreshCoalescer.run(new SessionRefreshKey(profileCode, user, configuration), arrivalNanos,
                () -> refreshSessionsOfProfileAndUser(profileCode, user, configuration));
    }

    /**
     * Record equality covers all three components, so callers share a key only when profile, user
     * and configuration are all equal; any of them may be null.
     */
    private record SessionRefreshKey(String profileCode, String user, EffectiveVersionConfiguration configuration) {
    }

    /**
     * Keeps the profile while any cache entry whose key contains this profile code still holds a
     * tree; only when none does is the code dropped from the tracked set.
     */
    private void removeProfile(String profileCode) {
        for (Map.Entry<CacheKey, TreeDomain> entry : sessionElementsByCacheKey.entrySet()) {
            if (containsProfileCode(profileCode, entry.getKey()) && entry.getValue() != null)
                return;
        }
        profiles.remove(profileCode);
    }

    /**
     * Asks the controller about every tracked profile, using the sorted copy.
     */
    public boolean wasSomethingChange() {
        return refreshController.wasSomethingChange(getProfiles());
    }

    /**
     * Builds the head tree on first use. Returns an empty list if the profile still has no head
     * tree, for example when refreshHeads found no roots and removed it.
     */
    public List<DomainObjectType> getHeadCollection(String profile, String parentTypeCode, String collectionCode) {
        TreeDomain treeDomain = headElementsByProfiles.get(profile);
        if (treeDomain == null) {
            refreshHeads(profile);
            treeDomain = headElementsByProfiles.get(profile);
            if (treeDomain == null)
                return new ArrayList<>();
        }
        return getCollections(parentTypeCode, collectionCode, treeDomain);
    }

    /**
     * If either code is blank, returns all root types. Otherwise returns a one-element list with
     * the matching type. When no type matches, warnings are logged and the list holds null, so
     * GUIMpDomainCache.getCollection returns null.
     */
    private List<DomainObjectType> getCollections(String parentTypeCode, String collectionCode, TreeDomain treeDomain) {
        if (!StringUtils.isNoneBlank(parentTypeCode, collectionCode))
            return treeDomain.getRootTypes();

        DomainObjectType type = treeDomain.getType(parentTypeCode, collectionCode);
        if (type == null) {
            log.warn("collection not found in domain tree: {}", treeDomain);
            log.warn("parentType: {}, collectionCode: {}", parentTypeCode, collectionCode);
            log.warn("domain tree types: {}", treeDomain.getTypesByCodes());
        }
        List<DomainObjectType> one = new ArrayList<>();
        one.add(type);
        return one;
    }

    /**
     * Session counterpart of getHeadCollection, keyed by user versions rather than an effective
     * configuration. The on-demand refresh passes a null configuration, and afterwards the map is
     * read again with the versions key.
     */
    List<DomainObjectType> getSessionCollection(String profileCode, String user, String parentTypeCode, String collectionCode, Set<Integer> userVersions) {
        long arrivalNanos = System.nanoTime();
        TreeDomain treeDomain = sessionElementsByCacheKey.get(cacheProvider.createCacheKeyByVersions(user, profileCode, userVersions));
        if (treeDomain == null) {
            refreshSessionsCoalesced(profileCode, user, null, arrivalNanos);
            treeDomain = sessionElementsByCacheKey.get(cacheProvider.createCacheKeyByVersions(user, profileCode, userVersions));
            if (treeDomain == null)
                return new ArrayList<>();
        }
        return getCollections(parentTypeCode, collectionCode, treeDomain);
    }

    /**
     * A missing session tree counts as valid; only a cached tree can report itself invalid.
     */
    public boolean isValid(String profileCode, String username, Set<Integer> userVersions) {
        TreeDomain element = sessionElementsByCacheKey.get(cacheProvider.createCacheKeyByVersions(username, profileCode, userVersions));
        return element == null || element.isValid();
    }

    /**
     * Removes a child from the cached session tree, then evicts that tree so the next session
     * lookup rebuilds it. For a root parent, the root entry is reloaded with null and the
     * controller's checkers are resynced before eviction.
     */
    public void remove(String profileCode, String user, String parentPath, String childElementPath, Set<Integer> userVersions) {
        CacheKey cacheKey = cacheProvider.createCacheKeyByVersions(user, profileCode, userVersions);
        TreeDomain tree = sessionElementsByCacheKey.get(cacheKey);
        if (tree == null)
            return;

        if (tree.isRootPath(parentPath)) {
            tree.reloadRootElement(childElementPath, null);
            refreshController().synchronizeSessionStateCheckers(profileCode, user);
            sessionElementsByCacheKey.remove(cacheKey);
            return;
        }

        DomainObjectImpl element = (DomainObjectImpl) tree.getObjectsByPath(parentPath);
        DomainObject child = tree.getObjectsByPath(childElementPath);

        if (child != null) {
            element.removeChild((DomainObjectImpl) child);
        }

        sessionElementsByCacheKey.remove(cacheKey);
    }

    /**
     * Replaces one child in the user's session tree after an edit. With no cached tree, it only
     * triggers a load when the parent path is empty, then returns. The old child is found, under
     * its previous code when one is given, and removed; a freshly loaded element then takes its
     * place.
     */
    public void reload(String profileCode, String user, String parentPath, String childPath, int childElementId, String previousCode, Set<Integer> userVersions) {
        if (log.isTraceEnabled())
            log.trace("reload {},{},{},{},{},{}", profileCode, user, parentPath, childPath, childElementId, previousCode);
        TreeDomain tree = sessionElementsByCacheKey.get(cacheProvider.createCacheKeyByVersions(user, profileCode, userVersions));

        if (tree == null) {
            if (StringUtils.isEmpty(parentPath))
                getSessionElementByPath(profileCode, user, childPath);
            return;
        }
        DomainObjectImpl element = (DomainObjectImpl) tree.getObjectsByPath(parentPath);
        if (element == null) {
            return;
        }

        // Without a previous code, the old element sits at childPath. Otherwise its path is the
        // part of childPath before the last "[", resolved with previousCode, plus a trailing
        // slash.
        String previousElementPath = previousCode == null ? childPath : (DomainTokenResolver.resolveFullToken(StringUtils.substringBeforeLast(childPath, "["), previousCode) + "/");

        DomainObjectImpl child = (DomainObjectImpl) tree.getObjectsByPath(previousElementPath);

        if (child != null) {
            element.removeChild(child);
        }

        DomainObjectType type = cacheProvider.getTypeForElement(profileCode, childElementId);
        DomainObjectImpl childNew = (DomainObjectImpl) cacheProvider.reloadElement(childPath, childElementId, type, tree, profileCode, user);

        // If nothing was loaded, the old child has already been removed and stays removed.
        if (childNew == null) {
            return;
        }

        // Only non-reference children are carried over from the old element onto the fresh one.
        if (child != null && !child.getChildren().isEmpty()) {
            childNew.addChildren(child.getNotRefChildren());
        }
        // Root elements are swapped on the tree itself; nested ones are reloaded on their parent.
        if (tree.isRootPath(parentPath)) {
            tree.reloadRootElement(childPath, childNew);
        } else {
            element.reload(childNew);
        }
        // Resyncs the controller's session state checkers for this profile and user once the tree
        // has been patched.
        refreshController().synchronizeSessionStateCheckers(profileCode, user);
    }

    /**
     * Always throws; this manager does not support time-based invalidation.
     */
    public void invalidateTreeVersionCachesAfter(int invalidateValue, TemporalUnit unit) {
        throw new UnsupportedOperationException("This method is not designed to be used for GUI implementation. At least for now.");
    }

    protected void refreshHeads(String profileCode, EffectiveVersionConfiguration configuration) {
        refreshHeads(profileCode, configuration, Collections.emptySet());
    }

    /**
     * Rebuilds the head tree from the provider. A tree with no root is not cached and any old
     * entry is removed, so later lookups find no head and try to build it again.
     */
    protected void refreshHeads(String profileCode, EffectiveVersionConfiguration configuration,
                                Set<RegionVersion> userVersions) {
        log.debug("refreshing domain's head cache for profile:{}, effective configuration:{}, userVersions:{}", profileCode, configuration, userVersions.stream().map(RegionVersion::getRegion).collect(Collectors.toList()));
        TreeDomain treeDomain = cacheProvider.createDomainTree(profileCode, configuration, userVersions);
        if (treeDomain.isAnyRoot()) {
            log.debug("adding created domain tree in profile:{}", profileCode);
            headElementsByProfiles.put(profileCode, treeDomain);
        } else {
            log.debug("remove profile {}", profileCode);
            headElementsByProfiles.remove(profileCode);
        }
    }

    /**
     * Ensures a head tree exists, then resolves the path. When the tree is absent, the profile's
     * timestamps are updated and the tree is built; otherwise it is rebuilt only on a reported
     * head change. Returns null when the profile has no head tree or the path matches nothing.
     */
    DomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration,
                           Set<RegionVersion> userVersions) {
        log.trace("getting element by path, profileCode:{}, path:{}, effective conf:{}. user versions:{})", profileCode, path, configuration, userVersions);
        boolean refreshed = false;
        if (headElementsByProfiles.get(profileCode) == null) {
            log.debug("domain for profile:{} not found, refreshing cache", profileCode);
            refreshController.updateTimestampsForProfile(profileCode);
            refreshHeads(profileCode, configuration, userVersions);
            refreshed = true;
        }

        makeExtraHeadRefresh(refreshed, profileCode, configuration, userVersions);
        TreeDomain domain = headElementsByProfiles.get(profileCode);
        DomainObject element = domain == null ? null : domain.getObjectsByPath(path);
        log.debug("returning element id:{}", element == null ? null : element.getId());
        return element;
    }

    /**
     * Public overload without user versions; the head tree is then built from an empty version
     * set.
     */
    public DomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration) {
        return getByPath(profileCode, path, configuration, Collections.emptySet());
    }

    /**
     * Narrows the inherited controller; both constructors accept only
     * GUIMpDomainRefreshController, so the cast holds for the controller they pass up.
     */
    private GUIMpDomainRefreshController refreshController() {
        return (GUIMpDomainRefreshController) refreshController;
    }
}
