/*
 * Declares the version cache contract: storing records by id and by a region-code/version-number
 * key, reconciling the cache with a full snapshot, keeping per-user version overrides, looking up
 * the active version number, and producing diagnostic output.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.sync.SyncResult;

import javax.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

public interface VersionCacheManager {

    void put(VersionData vd);

    void putAll(Collection<VersionData> list);

    /**
     * In the map implementation, the cache is updated in place and the returned result lists which
     * versions were created, updated or deleted.
     */
    SyncResult<VersionData> sync(Collection<VersionData> versions);

    void remove(int vid);

    void putUserVersion(String user, VersionData vd);

    void putAllUserVersions(Collection<UserVersionData> list);

    void clearUserView(String user);

    VersionData get(int vid);

    VersionData get(String regionCode, String versionNumber);

    Optional<String> getActiveVersion(String regionCode, String profile);

    /**
     * The user's own view is consulted first, and the global active version is used when it has no
     * match.
     */
    Optional<String> getActiveVersion(@NotNull String regionCode, String user, @NotNull String profile);

    /**
     * Create unique VersionID from pair regionCode,versionNumber
     * @param regionCode
     * @param versionNumber
     * @return unique key
     */
    String uid(String regionCode, String versionNumber);

    /**
     * Create unique VersionID from VersionData instance
     * @param vd
     * @return unique key
     */
    String uid(VersionData vd);

    List<VersionData> getAll();

    String printState();

    void logVidCache();
}
