/*
 * Maps a profile and region pair to the VersionData a user has chosen, so callers can ask which
 * version number applies. A new put for the same pair replaces the earlier rule; the user name
 * serves logging and getUser only.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.manager.model.VersionData;

/**
 * It's a map of rules: region -> profile -> version (regionIdentifier) that defines user's context.
 */
public class UserView {

    private static final Logger log = LoggerFactory.getLogger(UserView.class);

    private final String user;
    private final Map<RegionIdentifier, VersionData> versionMap = new ConcurrentHashMap<>();

    public UserView(String user) {
        this.user = user;
    }

    public void put(VersionData v) {
        versionMap.put(new RegionIdentifier(v.getProfile(), v.getRegionCode()), v);
        log.debug("add rule: user {} -> {}", user, v);
    }

    public void remove(RegionIdentifier regionIdentifier) {
        versionMap.remove(regionIdentifier);
    }

    public void clear() {
        versionMap.clear();
    }

    /**
     * The key is built profile first, matching put; with no rule for the pair the result is empty.
     */
    public Optional<String> getVersion(String region, String profileCode) {
        return Optional.ofNullable(versionMap.get(new RegionIdentifier(profileCode, region))).map(VersionData::getNumber);
    }

    public String getUser() {
        return user;
    }

    /**
     * Returns the live map, so changes through it affect this view.
     */
    public Map<RegionIdentifier, VersionData> getVersionMap() {
        return versionMap;
    }
}
