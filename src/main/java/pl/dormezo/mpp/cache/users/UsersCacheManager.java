/*
 * Lazily loads one entry per login, holding rights and preferences, from UserJdbcDao into a
 * concurrent map and answers right and profile checks from it. Every lookup first calls
 * reloadCache, which fetches a missing login. invalidate clears the map and bumps a generation
 * counter so that a load racing with it drops its result. Cached entries are mutable, and
 * preference changes are applied to them in place.
 */
package pl.dormezo.mpp.cache.users;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.profiler.annotation.Profiling;

@Service
@Profiling(profilerName = "userCache")
public class UsersCacheManager {

    private static final Logger log = LoggerFactory.getLogger(UsersCacheManager.class);
    private Map<String, UserCacheEntry> loginCache;
    private final UserJdbcDao dao;
    /**
     * Counts invalidations and is compared before and after a load to spot a concurrent clear.
     */
    private final AtomicLong generation = new AtomicLong();

    @Autowired
    public UsersCacheManager(UserJdbcDao dao) {
        this.loginCache = new ConcurrentHashMap<>();
        this.dao = dao;
    }

    public void invalidate() {
        generation.incrementAndGet();
        loginCache.clear();
    }

    public UserCacheEntry getUserCacheEntry(String login) {
        reloadCache(login);
        if (Objects.nonNull(login) && loginCache.containsKey(login)) {
            return loginCache.get(login);
        }
        // Unknown users are never cached, so each lookup for them queries the DAO again.
        return null;
    }

    public boolean hasRight(String login, String rightCode) {
        UserCacheEntry entry = getUserCacheEntry(login);
        if (entry != null) {
            return entry.hasRight(rightCode);
        }
        return false;
    }

    public String getCurrentProfile(String login) {
        UserCacheEntry entry = getUserCacheEntry(login);
        return entry != null ? entry.getCurrentProfile() : null;
    }

    private void reloadCache(String login) {
        if (Objects.nonNull(login) && !loginCache.containsKey(login)) {
            log.info("reloading user cache for user {}", login);

            // Example: gen 5 is read, invalidate makes it 6 and clears, the stale entry is put,
            // and 6 ≠ 5 removes it. remove(login, user) leaves a newer entry from another thread
            // alone.
            long gen = generation.get();
            UserCacheEntry user = reloadUser(login);
            if (user != null) {
                loginCache.put(login, user);
                if (generation.get() != gen) {
                    loginCache.remove(login, user);
                }
            }
        }
    }

    private UserCacheEntry reloadUser(String login) {
        UserCacheEntry dto = dao.getUserRights(login);

        // An id of 0 from getUserRights is taken to mean no such user.
        if (dto.getId() == 0) {
            return null;
        }

        // Called for its effect on dto, and any return value is ignored.
        dao.getUserPreferences(dto);
        return dto;
    }

    public void reloadPreferences(String login) {
        log.info("reloading preferences for {}", login);
        UserCacheEntry userCacheEntry = loginCache.get(login);
        // A cached entry has its preferences refreshed on the same object. Otherwise the whole
        // entry is loaded.
        if (userCacheEntry != null) {
            dao.getUserPreferences(userCacheEntry);
        } else {
            reloadCache(login);
        }
    }

    public void addPreference(String login, String key, String value) {
        // Loads first so the preference lands on the cached entry. This method makes no DAO write
        // itself.
        reloadCache(login);
        UserCacheEntry userCacheEntry = loginCache.get(login);
        if (userCacheEntry != null) {
            userCacheEntry.addPreference(key, value);
        }
    }
}
