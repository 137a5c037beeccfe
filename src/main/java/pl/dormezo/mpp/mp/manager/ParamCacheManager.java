/*
 * Caches parameter DTOs by id, by code plus version plus session id, and by code group, and
 * records each cached parameter in its work session as updated. Alongside these maps it drives a
 * PreparedParamCache index: put alone leaves the index untouched, while putAndInvalidateIndex,
 * invalidateIndex, remove and invalidate() evict index entries. Until initialize supplies an
 * index, a NopCache is used, so index calls change nothing.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Service
public class ParamCacheManager implements ParameterizationCacheManager<ParameterGroup> {
    private static final Logger log = LoggerFactory.getLogger(ParamCacheManager.class);
    private static final int INITIAL_CAPACITY = 128;

    /**
     * As in the function manager, the uid map keeps only the last parameter put for a key, while
     * the id map keeps every id.
     */
    private final Map<Integer, ParameterDto> pidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, ParameterDto> uidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, ParameterGroup> codeCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);

    @Autowired
    private SessionCacheManager sessionCacheManager;

    /**
     * Built with new, the manager gets its own SessionCacheManager; under Spring, field injection
     * replaces it after construction.
     */
    public ParamCacheManager() {
        sessionCacheManager = new SessionCacheManager();
    }

    private PreparedParamCache indexCache = new NopCache();

    /**
     * Evicting after put clears the index entry under the new key and id once the maps already
     * hold the new DTO.
     */
    public void putAndInvalidateIndex(ParameterDto p) {
        put(p);
        invalidateIndex(uid(p), p.getId());
        log.debug("after putAndInvalidateIndex: {}", getGroup(p.getCode()));
    }

    public void put(ParameterDto p) {
        int pid = p.getId();
        int sid = p.getSessionId();
        String code = p.getCode();

        String uid = uid(code, p.getRegionVersion(), sid);

        pidCache.put(pid, p);
        uidCache.put(uid, p);
        getGroup(code).put(p);
        getSession(sid).setToUpdate(p);
    }

    public void putAll(Collection<ParameterDto> list) {
        for (ParameterDto p : list) {
            put(p);
        }
    }

    public ParameterDto get(int pid) {
        return pidCache.get(pid);
    }

    public ParameterDto get(String code, String version, int sid) {
        return uidCache.get(uid(code, version, sid));
    }

    public Map<Integer, ParameterDto> getAll() {
        return new HashMap<>(pidCache);
    }

    public void invalidateIndex(ParameterDto p) {
        invalidateIndex(uid(p), p.getId());
    }

    /**
     * Evicts under both the uid string and the numeric id, since the index offers invalidation by
     * either.
     */
    private void invalidateIndex(String uid, int pid) {
        log.debug("invalidating in-memory index for: {} (#{})", uid, pid);
        indexCache.invalidate(uid);
        indexCache.invalidate(pid);
    }

    /**
     * Clears the index and all three maps but not the sessions, which keep whatever was queued in
     * them.
     */
    public void invalidate() {
        indexCache.invalidate();
        pidCache.clear();
        uidCache.clear();
        codeCache.clear();
    }

    /**
     * An unknown id is still evicted from the index. The uid entry is removed only if it still
     * points to this parameter, and a session id of zero or less is not passed to the Session.
     */
    public void remove(int pid) {
        ParameterDto p = get(pid);
        if (p != null) {
            int sid = p.getSessionId();
            String code = p.getCode();

            pidCache.remove(pid);

            String uid = uid(p);
            ParameterDto storedParam = uidCache.get(uid);
            if (storedParam != null && storedParam.getId() == pid) {
                uidCache.remove(uid);
            }

            getGroup(code).remove(pid);
            if (sid > 0) {
                getSession(sid).removeParameter(pid);
            }
        }
        indexCache.invalidate(pid);
    }

    /**
     * Throws when the parameter is not cached; only the session is changed.
     */
    public void markParameterToDelete(int pid, int sid) {
        ParameterDto p = get(pid);
        if (p != null) {
            log.debug("marking parameter to delete: {} in session: {}", p, sid);
            getSession(sid).setToDelete(p);
        } else {
            throw new OblevikRuntimeException("Parameter not found in cache manager: " + pid);
        }
    }

    private void removeFromSession(int pid, int sid) {
        log.debug("removing from session: pid={}, sid={}", pid, sid);
        getSession(sid).removeParameter(pid);
    }

    /**
     * No session id is taken here: the session is cleaned only through remove, using the DTO's own
     * session id when it is above zero.
     */
    public void revertUpdate(int pid) {
        remove(pid);
    }

    public void revertDelete(int pid, int sid) {
        removeFromSession(pid, sid);
    }

    // by-name + versioned + session
    private String uid(String code, String ver, int sid) {
        if (ver != null) {
            return code + "@" + ver + ":" + sid;
        } else {
            return code + ":" + sid;
        }
    }

    public String uid(String code, RegionVersionDto rv, int sid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid);
    }

    public String uid(ParameterDto p) {
        return uid(p.getCode(), p.getRegionVersion(), p.getSessionId());
    }

    /**
     * Creates an empty group for an unknown code; exists treats empty groups as absent.
     */
    public ParameterGroup getGroup(String code) {
        return codeCache.computeIfAbsent(code, ParameterGroup::new);
    }

    @Override
    public Session getSession(int sid) {
        return sessionCacheManager.getSession(sid);
    }

    public Set<String> getCodes() {
        return new HashSet<>(codeCache.keySet());
    }

    @Override
    public List<ParameterGroup> getCodeGroups() {
        return new ArrayList<>(codeCache.values());
    }

    public boolean exists(String code) {
        ParameterGroup group = codeCache.get(code);
        return group != null && !group.isEmpty();
    }

    public void initialize(PreparedParamCache preparedParamCache) {
        this.indexCache = preparedParamCache;
    }

    public PreparedParamCache getIndexCache() {
        return indexCache;
    }

    /**
     * Stores nothing: get returns null, list is empty and every invalidate does nothing.
     */
    private static class NopCache implements PreparedParamCache {
        public void put(String paramName, PreparedParameter preparedParameter) {
        }
        public PreparedParameter get(String paramName) {
            return null;
        }
        @Override public void invalidate(String paramName) {
        }
        @Override public void invalidate(int id) {
        }
        @Override public void invalidate() {
        }
        public List<CacheEntry<PreparedParameter>> list() { return Collections.emptyList(); }
    }

}
