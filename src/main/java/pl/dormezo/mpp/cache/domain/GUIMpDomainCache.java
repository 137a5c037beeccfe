/*
 * Wraps the runtime domain cache with profiling and per-user routing for the GUI. Each lookup
 * normalizes the profile code, and the path where one is given, then delegates to the inherited
 * domainCacheManager. That manager is always cast to GUIMpDomainCacheManager, so it must be of
 * that type. When the inherited session provider gives a non-blank user name, collection lookups
 * and validity checks use that user's session tree; otherwise they use the shared head tree.
 * Head-element lookups also pass the user's region versions from the injected provider and,
 * optionally, a single effective version.
 */
package pl.dormezo.mpp.cache.domain;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.profiler.Profiler;
import pl.dormezo.hyperon.common.profiler.ProfilerManager;

public class GUIMpDomainCache extends MpDomainCache {

    private static final Logger log = LoggerFactory.getLogger(GUIMpDomainCache.class);

    private final UserRegionVersionProvider userRegionVersionProvider;

    /**
     * Only adds a profiling monitor around the inherited lookup; try-with-resources closes the
     * monitor even when the lookup throws.
     */
    @Override
    public DomainObject getDomain(String profileCode, String objectPath) {
        try (Profiler.Monitor ignored = ProfilerManager.startProfile("domainCache", "getDomain")) {
            return super.getDomain(profileCode, objectPath);
        }
    }

    @Override
    public DomainObject getDomainWithAllVersions(String profileCode, String objectPath) {
        try (Profiler.Monitor ignored = ProfilerManager.startProfile("domainCache", "getDomain")) {
            return super.getDomainWithAllVersions(profileCode, objectPath);
        }
    }

    /**
     * Convenience overload with no version identifier, which leads to a null effective
     * configuration.
     */
    public DomainObject getHeadDomain(String profileCode, String userName, String objectPath) {
        return getHeadDomain(profileCode, userName, objectPath, null);
    }

    /**
     * Returns the head element for the normalized profile and path. The manager first builds the
     * head tree if it is absent, or rebuilds it if the controller reports a head change. The
     * user's region versions come from the provider, keyed by profile code and user name.
     */
    public DomainObject getHeadDomain(String profileCode, String userName, String objectPath, RegionVersionIdentifier versionIdentifier) {
        try (Profiler.Monitor ignored = ProfilerManager.startProfile("domainCache", "getHeadDomain")) {
            log.debug("entering get domain's head element, profileCode:{}, username:{}, objectPath:{}, versionIdentifier:{})", profileCode, userName, objectPath, versionIdentifier);
            String profile = normalizeCode(profileCode);
            String path = normalizePath(objectPath);
            log.debug("normalized path:{}", path);
            return ((GUIMpDomainCacheManager) domainCacheManager).getByPath(profile, path, getEffectiveConfiguration(versionIdentifier), userRegionVersionProvider.get(profileCode, userName));
        }
    }

    /**
     * A null identifier gives a null configuration; otherwise the configuration holds exactly that
     * one version.
     */
    private EffectiveVersionConfiguration getEffectiveConfiguration(RegionVersionIdentifier versionIdentifier) {
        EffectiveVersionConfiguration effectiveVersionConfiguration = versionIdentifier == null ? null : EffectiveVersionConfiguration.withEffectiveVersions(Collections.singleton(versionIdentifier));
        log.debug("created effective configuration:{}", effectiveVersionConfiguration);
        return effectiveVersionConfiguration;
    }

    public boolean hasRootInCache(String profileCode) {
        return ((GUIMpDomainCacheManager) domainCacheManager).hasRootInCache(normalizeCode(profileCode));
    }

    /**
     * Rebuilds the session tree only when the refresh controller reports changes for this profile
     * and user, then returns all root types. With no session provider, the user name is null.
     */
    public List<DomainObjectType> getRootCollection(String profileCode, Set<Integer> userVersions) {
        String profile = normalizeCode(profileCode);
        String userName = sessionProvider == null ? null : sessionProvider.getUsername();
        ((GUIMpDomainCacheManager) domainCacheManager).refreshSessionsIfChanged(profile, userName, null);
        return getHeadOrSessionRootCollection(profile, null, null, userVersions);
    }

    /**
     * Returns the single type under the given parent type and collection code, or null when the
     * list is empty. Blank codes make the manager return all root types, so the first root type
     * comes back instead.
     */
    public DomainObjectType getCollection(String profileCode, String collectionCode, String parentTypeCode, Set<Integer> userVersions) {
        String profile = normalizeCode(profileCode);
        List<DomainObjectType> result = getHeadOrSessionRootCollection(profile, collectionCode, parentTypeCode, userVersions);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * With no user name there is no session tree to check, so the cache is reported valid;
     * otherwise validity comes from the user's session tree for these versions.
     */
    public boolean isValid(String profileCode, Set<Integer> userVersions) {
        if (sessionProvider == null || StringUtils.isBlank(sessionProvider.getUsername()))
            return true;
        return ((GUIMpDomainCacheManager) domainCacheManager).isValid(profileCode, sessionProvider.getUsername(), userVersions);
    }

    public void reload(String profileCode, String parentPath, String childPath, int childElementId, String previousCode, Set<Integer> userVersions) {
        ((GUIMpDomainCacheManager) domainCacheManager).reload(profileCode, sessionProvider.getUsername(), parentPath, childPath, childElementId, previousCode, userVersions);
    }

    public void remove(String profileCode, String parentPath, String childElementPath, Set<Integer> userVersions) {
        ((GUIMpDomainCacheManager) domainCacheManager).remove(profileCode, sessionProvider.getUsername(), parentPath, childElementPath, userVersions);
    }

    /**
     * A missing provider or blank user name selects the shared head tree, which ignores
     * userVersions; otherwise the user's session tree keyed by those versions is used.
     */
    private List<DomainObjectType> getHeadOrSessionRootCollection(String profile, String collectionCode, String parentTypeCode, Set<Integer> userVersions) {
        if (sessionProvider == null || StringUtils.isBlank(sessionProvider.getUsername()))
            return ((GUIMpDomainCacheManager) domainCacheManager).getHeadCollection(profile, parentTypeCode, collectionCode);
        else
            return ((GUIMpDomainCacheManager) domainCacheManager).getSessionCollection(profile, sessionProvider.getUsername(), parentTypeCode, collectionCode, userVersions);
    }

    public GUIMpDomainCache(UserRegionVersionProvider userRegionVersionProvider) {
        this.userRegionVersionProvider = userRegionVersionProvider;
    }


}
