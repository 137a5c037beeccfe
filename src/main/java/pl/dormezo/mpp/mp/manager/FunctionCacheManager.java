/*
 * Caches function DTOs for lookup by id, by code plus version plus session id, and by code group,
 * and records each cached function in the work session it belongs to. put writes to all three maps
 * and queues the function as updated in its Session; remove, revertUpdate and revertDelete undo
 * those steps. The invalidate methods clear runtime state: the FunctionCache entry by function id
 * and the compiled entry in the invoker matching the implementation type. invalidateFunctionCache
 * passes whatever FunctionCache initialize set, null until then.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.PythonFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.sync.RuntimeWatcherHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.flow.FlowFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.PythonFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Component
public class FunctionCacheManager implements ParameterizationCacheManager<FunctionGroup> {
    private static final Logger log = LoggerFactory.getLogger(FunctionCacheManager.class);
    private static final int INITIAL_CAPACITY = 128;

    /**
     * The uid map holds one function per key, so of two functions sharing code, version and
     * session only the last put is found by get(code, version, sid); the id map keeps both.
     */
    private final Map<Integer, FunctionDto> fidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, FunctionDto> uidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, FunctionGroup> codeCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private RhinoFunctionInvoker rhinoFunctionInvoker;
    private GroovyFunctionInvoker groovyFunctionInvoker;
    private PythonFunctionInvoker pythonFunctionInvoker;

    /**
     * The initializer gives a working SessionCacheManager when the class is built with new; under
     * Spring, field injection replaces it after construction.
     */
    @Autowired
    private SessionCacheManager sessionCacheManager = new SessionCacheManager();

    /**
     * Default invokers; initialize may swap in others, and invalidateCompileCache uses whichever
     * instances are set at that moment.
     */
    public FunctionCacheManager() {
        rhinoFunctionInvoker = new RhinoFunctionInvoker();
        groovyFunctionInvoker = new GroovyFunctionInvoker();
    }

    private FunctionCache functionCache;

    public void put(FunctionDto f) {
        int fid = f.getId();
        int sid = f.getSessionId();
        String code = f.getCode();

        String uid = uid(f);

        fidCache.put(fid, f);
        uidCache.put(uid, f);
        getGroup(code).put(f);
        getSession(sid).setToUpdate(f);
    }

    public void putAll(Collection<FunctionDto> list) {
        for (FunctionDto f : list) {
            put(f);
        }
    }

    public FunctionDto get(int fid) {
        return fidCache.get(fid);
    }

    public FunctionDto get(String code, String version, int sid) {
        return uidCache.get(uid(code, version, sid));
    }

    public Map<Integer, FunctionDto> getAll() {
        return new HashMap<>(fidCache);
    }

    /**
     * Does nothing for an unknown id. The uid entry is dropped only if it still points to this
     * function, because a later function with the same code, version and session may have replaced
     * it there. Session ids of zero or less are not passed to the Session.
     */
    public void remove(int fid) {
        FunctionDto f = get(fid);
        if (f != null) {
            int sid = f.getSessionId();
            String code = f.getCode();

            fidCache.remove(fid);

            String uid = uid(f);
            FunctionDto stored = uidCache.get(uid);
            if (stored != null && stored.getId() == fid) {
                uidCache.remove(uid);
            }

            getGroup(code).remove(fid);
            if (sid > 0) {
                getSession(sid).removeFunction(fid);
            }
        }
    }

    /**
     * Throws when the function is not in the id cache; the caches are left untouched and only the
     * session is told.
     */
    public void markFunctionToDelete(int fid, int sid) {
        FunctionDto f = get(fid);
        if (f != null) {
            log.debug("marking function to delete: {} in session: {}", f, sid);
            getSession(sid).setToDelete(f);
        } else {
            throw new OblevikRuntimeException("Function not found in cache manager: " + fid);
        }
    }

    public void removeFromSession(int fid, int sid) {
        log.debug("removing from session: fid={}, sid={}", fid, sid);
        getSession(sid).removeFunction(fid);
    }

    /**
     * The DTO is read before remove, since remove drops it from the id cache; if it was not
     * cached, f is null and nothing is invalidated. removeFromSession then uses the caller's sid,
     * which also covers a session id of zero that remove skips.
     */
    public void revertUpdate(int fid, int sid) {
        FunctionDto f = get(fid);
        remove(fid);
        removeFromSession(fid, sid);
        invalidateRuntimeCache(f);
    }

    /**
     * Only the session entry is dropped; the function stays in all caches and no runtime state is
     * invalidated.
     */
    public void revertDelete(int fid, int sid) {
        removeFromSession(fid, sid);
    }

    public void invalidateFunctionCache(int fid) {
        RuntimeWatcherHelper.invalidateFunction(functionCache, fid);
    }

    /**
     * Chooses the invoker by implementation class and clears its compiled entry by implementation
     * id, not function id. Flow functions have nothing to clear here; a Python implementation
     * without a configured invoker raises IllegalStateException, and any other type raises
     * UnknownFunctionTypeException.
     */
    public void invalidateCompileCache(FunctionDto f) {
        FunctionImplDto impl = f.getImpl();
        if (impl instanceof RhinoFunctionDto) {
            rhinoFunctionInvoker.invalidate(impl.getId());
        } else if (impl instanceof GroovyFunctionDto) {
            groovyFunctionInvoker.invalidate(impl.getId());
        } else if (impl instanceof PythonFunctionDto) {
            PythonFunctionInvoker invoker = getPythonFunctionInvoker()
                    .orElseThrow(() -> new IllegalStateException("Python is not supported"));
            invoker.invalidate(impl.getId());
        } else if (impl instanceof FlowFunctionDto) {
            log.debug("Nothing to invalidate for flow");
        } else {
            throw new UnknownFunctionTypeException(impl.getClass(), impl.getType());
        }
    }

    public void invalidateRuntimeCache(FunctionDto f) {
        if (f != null) {
            invalidateRuntimeCache(f.getId(), f);
        }
    }

    /**
     * The function cache is cleared by id even when the DTO is null; the compile cache needs the
     * DTO to know its implementation.
     */
    public void invalidateRuntimeCache(int fid, FunctionDto f) {
        this.invalidateFunctionCache(fid);
        if (f != null) {
            this.invalidateCompileCache(f);
        }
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

    public String uid(FunctionDto f) {
        return uid(f.getCode(), f.getRegionVersion(), f.getSessionId());
    }

    @Override
    public Session getSession(int sid) {
        return sessionCacheManager.getSession(sid);
    }

    /**
     * computeIfAbsent adds an empty group for any code asked about, so getCodes and getCodeGroups
     * can include codes with no functions; exists treats such empty groups as absent.
     */
    public FunctionGroup getGroup(String code) {
        return codeCache.computeIfAbsent(code, FunctionGroup::new);
    }

    public Set<String> getCodes() {
        return new HashSet<>(codeCache.keySet());
    }

    @Override
    public List<FunctionGroup> getCodeGroups() {
        return new ArrayList<>(codeCache.values());
    }

    public boolean exists(String code) {
        FunctionGroup group = codeCache.get(code);
        return group != null && !group.isEmpty();
    }

    public void initialize(FunctionCache functionCache, RhinoFunctionInvoker rhinoFunctionInvoker, GroovyFunctionInvoker groovyFunctionInvoker) {
        this.functionCache = functionCache;
        this.rhinoFunctionInvoker = rhinoFunctionInvoker;
        this.groovyFunctionInvoker = groovyFunctionInvoker;
    }

    private Optional<PythonFunctionInvoker> getPythonFunctionInvoker() {
        return Optional.ofNullable(pythonFunctionInvoker);
    }

    public RhinoFunctionInvoker getRhinoFunctionInvoker() {
        return rhinoFunctionInvoker;
    }

    public GroovyFunctionInvoker getGroovyFunctionInvoker() {
        return groovyFunctionInvoker;
    }

    public void setPythonFunctionInvoker(PythonFunctionInvoker pythonFunctionInvoker) {
        this.pythonFunctionInvoker = pythonFunctionInvoker;
    }

    public FunctionCache getFunctionCache() {
        return functionCache;
    }
}
