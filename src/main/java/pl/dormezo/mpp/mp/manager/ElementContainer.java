/*
 * Keeps Trackable elements in two concurrent maps, one keyed by id and one keyed by a code@version
 * string, and keeps them in step on add and remove. getAll and isEmpty read only the id map, so an
 * element whose code key was taken over by a later add is still listed.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Containing trackable elements indexed by id and by code with version
 */
public class ElementContainer<T extends Trackable> {

    private static final Logger log = LoggerFactory.getLogger(ElementContainer.class);

    private Map<Integer, T> idMap = new ConcurrentHashMap<>();
    private Map<String, T> uidMap = new ConcurrentHashMap<>();
    private static final String DEFAULT_VER = "0";

    public void add(T t) {
        idMap.put(t.getId(), t);
        uidMap.put(uid(t), t);
    }

    public boolean contains(String code, String ver) {
        return uidMap.containsKey(uid(code, ver));
    }

    public T get(String code, String ver) {
        return uidMap.get(uid(code, ver));
    }

    public T get(int id) {
        return idMap.get(id);
    }

    public void remove(String code, String ver) {
        String uid = uid(code, ver);
        T t = uidMap.remove(uid);
        if (t != null) {
            idMap.remove(t.getId());
        }
    }

    /**
     * The code key is removed only if it still maps to an element with this id: after adding A (id
     * 1, code x, version 2) and then B (id 2, same code and version), the key x@2 points to B, so
     * remove(1) drops A from the id map and leaves B reachable by code.
     */
    public void remove(int id) {
        T t = idMap.remove(id);
        if (t != null) {
            log.debug("removed session item by id: {}", t);
            String uid = uid(t);
            T t2 = uidMap.get(uid);     // be sure that the code map points to the same object as just found in id map
            if (t2 != null && t2.getId() == id) {
                uidMap.remove(uid);
                log.debug("removed session item by code: {}", t2);
            }
        }
    }

    public List<T> getAll() {
        return new ArrayList<>(idMap.values());
    }

    public boolean isEmpty() {
        return idMap.isEmpty();
    }

    // by-name + versioned
    private String uid(String code, String ver) {
        // A null version becomes "0", so code "x" with no version gives "x@0", the same key as
        // version "0".
        return code + "@" + ((ver != null) ? ver : DEFAULT_VER);
    }

    private String uid(T t) {
        return uid(t.getCode(), version(t));
    }

    private String version(T t) {
        RegionVersionDto rv = t.getRegionVersion();
        return rv != null ? rv.getNumber() : null;
    }

    @Override
    public String toString() {
        return Printer.print(idMap.entrySet(), "id map") + Printer.print(uidMap.entrySet(), "uid map");
    }
}
