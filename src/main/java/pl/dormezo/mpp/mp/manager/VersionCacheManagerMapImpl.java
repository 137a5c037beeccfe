/*
 * Keeps an in-memory cache of version records indexed two ways: by numeric id in vidCache and by a
 * region-code/version-number key in uidCache, plus per-user views that override the global active
 * version. put and remove keep both indexes aligned, and sync reconciles the cache against a full
 * snapshot while reporting created, updated and deleted entries. Lookups that name a user consult
 * that user's view before the global cache.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.sync.SyncResult;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

@Component
public class VersionCacheManagerMapImpl implements VersionCacheManager {
    private static final Logger log = LoggerFactory.getLogger(VersionCacheManagerMapImpl.class);

    private static final int INITIAL_BUFFER_SIZE = 1000;
    private static final String UID_SEPARATOR = "@";

    /**
     * Primary index; getAll, sync and the active-version search read only this map.
     */
    private Map<Integer, VersionData> vidCache = new ConcurrentHashMap<>();
    /**
     * Keyed by uid(v); two ids sharing a region code and number map to one key here, and the later
     * put wins.
     */
    private Map<String, VersionData> uidCache = new ConcurrentHashMap<>();
    /**
     * One view per user name, created lazily by getUserView.
     */
    private Map<String, UserView> userMap = new ConcurrentHashMap<>();

    @Override
    public void put(VersionData v) {
        // When a record's region code or number changed, its former uid key must be dropped, but
        // only if that key still points to this same id. Example: id 7 moves from PL@1 to PL@2;
        // PL@1 is removed unless id 9 was stored there later.
        VersionData old = vidCache.put(v.getId(), v);
        if (old != null) {
            VersionData stored = uidCache.get(uid(old));
            if (stored != null && stored.getId() == old.getId()) {
                uidCache.remove(uid(old));
            }
        }
        // Added last so the new key survives even when it equals the old key just removed.
        uidCache.put(uid(v), v);
    }

    @Override
    public void putAll(Collection<VersionData> list) {
        for (VersionData v : list) {
            put(v);
        }
    }

    @Override
    public SyncResult<VersionData> sync(Collection<VersionData> versions) {
        SyncResult<VersionData> result = new SyncResult<>();

        // Holds every incoming id; for a duplicate id the last record stays here, but both are
        // checked, so the second may be reported as an update of the first.
        Map<Integer, VersionData> newOrModifiedVersions = new HashMap<>();
        for (VersionData curr : versions) {
            newOrModifiedVersions.put(curr.getId(), curr);
            checkNewOrModifiedVersions(result, curr);
        }

        // getAll returns a copy, so removing entries during this loop does not disturb iteration.
        for (VersionData prev : getAll()) {
            checkRemovedVersions(result, newOrModifiedVersions, prev);
        }

        return result;
    }

    private void checkRemovedVersions(SyncResult<VersionData> result, Map<Integer, VersionData> newOrModifiedVersions, VersionData prev) {
        int vid = prev.getId();
        if (!newOrModifiedVersions.containsKey(vid)) {
            result.addDeleted(prev);
            remove(prev.getId());
        }
    }

    private void checkNewOrModifiedVersions(SyncResult<VersionData> result, VersionData curr) {
        int vid = curr.getId();

        VersionData prev = vidCache.get(vid);

        // eq compares id, regionId, regionCode, number and active only, so a record differing just
        // in profile or description is neither reported nor stored.
        if (prev != null && !eq(prev, curr)) {
            result.addUpdated(curr);
            put(curr);
        }

        if (prev == null) {
            result.addCreated(curr);
            put(curr);
        }
    }

    private boolean eq(VersionData v1, VersionData v2) {
        return v1.getId() == v2.getId() &&
                v1.getRegionId() == v2.getRegionId() &&
                eq(v1.getRegionCode(), v2.getRegionCode()) &&
                eq(v1.getNumber(), v2.getNumber()) &&
                v1.isActive() == v2.isActive();
    }

    /**
     * Two nulls match; exactly one null does not.
     */
    private boolean eq(String s1, String s2) {
        if(s1 != null) {
            return s1.equals(s2);
        } else {
            return s2 == null;
        }
    }

    @Override
    public void remove(int vid) {
        // Same uid ownership check as put, so removing id 7 leaves the key alone when another id
        // now holds it.
        VersionData v = vidCache.remove(vid);
        if (v != null) {
            String uid = uid(v);
            VersionData stored = uidCache.get(uid);
            if (stored != null && stored.getId() == vid) {
                uidCache.remove(uid);
            }
        }
    }

    @Override
    public void putUserVersion(String user, VersionData v) {
        getUserView(user).put(v);
    }

    @Override
    public void putAllUserVersions(Collection<UserVersionData> list) {
        for (UserVersionData uv : list) {
            putUserVersion(uv.getUser(), uv.getVersionData());
        }
    }

    @Override
    public void clearUserView(String user) {
        // Creates an empty view first when the user has none.
        getUserView(user).clear();
    }

    @Override
    public VersionData get(int vid) {
        return vidCache.get(vid);
    }

    @Override
    public VersionData get(String regionCode, String versionNumber) {
        return uidCache.get(uid(regionCode, versionNumber));
    }

    @Override
    public Optional<String> getActiveVersion(String regionCode, String profile) {
        // Takes the first match in ConcurrentHashMap iteration order, which is unspecified, so
        // with several active versions for one region and profile the chosen one is not fixed.
        return vidCache.values().stream()
                .filter(version -> isActive(regionCode, profile, version))
                .findFirst().map(VersionData::getNumber);
    }

    private boolean isActive(String regionCode, String profile, VersionData v) {
        // A null profile matches any profile; StringUtils.equals treats two nulls as equal.
        return v.isActive() && StringUtils.equals(v.getRegionCode(), regionCode)
                            && (profile==null || StringUtils.equals(v.getProfile(), profile));
    }

    @Override
    public Optional<String> getActiveVersion(@NotNull String regionCode, String user, @NotNull String profile) {
        Optional<String> version = Optional.empty();
        // A null user, a user without a view, or a view with no match all fall back to the global
        // search with the same profile.
        if (user != null) {
            UserView userView = userMap.get(user);
            if (userView != null) {
                version = userView.getVersion(regionCode, profile);
            }
        }
        if (!version.isPresent()) {
            version = getActiveVersion(regionCode, profile);
        }
        return version;
    }

    @Override
    public String uid(String regionCode, String versionNumber) {
        // Example: region "PL" and number "3" give "PL@3"; a null part is concatenated as "null".
        return regionCode + UID_SEPARATOR + versionNumber;
    }

    @Override
    public String uid(VersionData v) {
        return uid(v.getRegionCode(), v.getNumber());
    }

    @Override
    public List<VersionData> getAll() {
        // Snapshot copy; later cache changes do not affect it.
        return new ArrayList<>(vidCache.values());
    }

    @Override
    public String printState() {
        // Each line ends with Separator.DEFAULT's value; ids are right-aligned to seven
        // characters.
        StringBuilder sb = new StringBuilder(INITIAL_BUFFER_SIZE);
        line(sb, "VersionCacheManager internal state: ");
        line(sb, "VID cache:");
        for (Map.Entry<Integer, VersionData> e : vidCache.entrySet()) {
            line(sb, String.format("%7d : %s", e.getKey(), e.getValue()));
        }
        line(sb, Printer.print(uidCache.entrySet(), "UID cache"));
        line(sb, "user versions:");
        for (UserView view : userMap.values()) {
            Map<RegionIdentifier, VersionData> userVersions = view.getVersionMap();
            line(sb, Printer.print(userVersions.entrySet(), "user: " + view.getUser()));
        }
        return sb.toString();
    }

    @Override
    public void logVidCache() {
        // The guard skips building the printout when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug("{}", Printer.print(vidCache.values(), "vid cache values"));
        }
    }

    private UserView getUserView(String user) {
        // The view is built from the user name on first access and reused afterwards.
        return userMap.computeIfAbsent(user, UserView::new);
    }

    private void line(StringBuilder sb, String line) {
        sb.append(line).append(Separator.DEFAULT.getValue());
    }

}
