/*
 * Groups elements that share one element code and indexes them twice: every element under a key
 * built from profile, region, version and sid, and at most one head per profile/region/version
 * key. put enforces the code match and keeps the head index in step with each element's head flag,
 * while remove purges an element id from both indexes. The getHead overloads turn region and
 * version objects into the same key, falling back to the head stored under "0" when the needed
 * parts are absent.
 */
package pl.dormezo.mpp.mp.manager.group;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public class CodeGroup<E extends GroupElement> {
    private static final Logger log = LoggerFactory.getLogger(CodeGroup.class);

    /**
     * Key shared by all elements lacking a region code or version number.
     */
    private static final String DEFAULT_VER = "0";

    private final String code;

    /**
     * One head per ver key; a later head with the same key replaces the earlier one.
     */
    private final Map<String, E> headMap = new ConcurrentHashMap<>();
    private final Map<String, E> guidMap = new ConcurrentHashMap<>();

    public CodeGroup(String code) {
        this.code = code;
    }

    public void put(E element) {
        // Throws when the element's code differs from the group's; a null element code throws
        // NullPointerException instead.
        if (!element.getElementCode().equals(code)) {
            throw new OblevikRuntimeException("Assertion failed");
        }

        // Added unconditionally, so heads and non-heads alike appear in getAll.
        guidMap.put(guid(element), element);

        if (element.isHead()) {
            headMap.put(ver(element), element);
        } else {
            // A non-head clears the head slot only if that slot holds the same element id, so an
            // element that lost its head flag is demoted without evicting another head.
            E curHead = headMap.get(ver(element));
            if (curHead != null && curHead.getElementId() == element.getElementId()) {
                headMap.remove(ver(element));
            }
        }

    }

    public void remove(int pid) {
        // Both maps are keyed by strings rather than by element id, so each is scanned in full and
        // every entry with this id is dropped.
        removeFromMap(pid, guidMap, "guid map");
        removeFromMap(pid, headMap, "head map");
    }

    private void removeFromMap(int pid, Map<?, E> map, String mapName) {
        Iterator<? extends Map.Entry<?, E>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<?, E> entry = it.next();
            if (entry.getValue().getElementId() == pid) {
                it.remove();
                log.debug("removed element {} from {}", pid, mapName);
            }
        }
    }

    public Optional<RegionDto> getHeadRegion() {
        // Returns the region of whichever head iteration yields first; empty when there are no
        // heads or that head has no region.
        return headMap.isEmpty() ? Optional.empty() : getRegionFromFirstElement();
    }

    private Optional<RegionDto> getRegionFromFirstElement() {
        if (headMap.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(headMap.values().iterator().next().getRegion());
        }
    }

    public Optional<E> getHead(String region, String version, String profile) {
        // Argument order differs from the ver helper: profile comes last here but first there.
        return Optional.ofNullable(headMap.get(ver(profile, region, version)));
    }

    public Optional<E> getHead(RegionDto region, String version, String profile) {
        return region != null ? getHead(region.getCode(), version, profile) : getHead();
    }

    public Optional<E> getHead(RegionDto region, RegionVersionDto rv) {
        return (region != null && rv != null ? getHead(region.getCode(), rv.getNumber(), region.getProfileCode()) : getHead());
    }

    public Optional<E> getHead(RegionVersion rv) {
        // When rv is non-null its region must be non-null too; a missing profile falls back to the
        // default head.
        return (rv != null && (rv.getRegion().getProfile() != null) ? getHead(rv.getRegionCode(), rv.getNumber(), rv.getRegion().getProfile().getCode()) : getHead());
    }

    public Optional<E> getHead() {
        return Optional.ofNullable(headMap.get(DEFAULT_VER));
    }

    public Collection<E> getAll() {
        // Live view of the map values, not a copy.
        return guidMap.values();
    }

    public Collection<E> getHeads() {
        return headMap.values();
    }

    private String ver(E element) {
        String region = null, version = null, profile = null;
        RegionDto r = element.getRegion();
        RegionVersionDto rv = element.getRegionVersion();

        // Profile comes only from the region object; the region code falls back to the version's
        // own region code.
        if (r != null) {
            region = r.getCode();
            profile = r.getProfileCode();
        }
        if (rv != null) {
            version = rv.getNumber();
            if (region == null) {
                region = rv.getRegionCode();
            }
        }

        return ver(profile, region, version);
    }

    private String ver(String profile, String region, String version) {
        // Example: profile "P", region "PL", version "2" give "P@PL/2"; a null profile gives
        // "null@PL/2", while a null region or version gives "0".
        return (region != null && version != null) ? profile + "@" + region + "/" + version : DEFAULT_VER;
    }

    private String guid(E element) {
        return guid(ver(element), element.getElementSid());
    }

    private String guid(String version, int sid) {
        // Example: version key "P@PL/2" and sid 15 give "@P@PL/2:15".
        return "@" + version + ":" + sid;
    }

    public boolean isEmpty() {
        // Every put adds to guidMap, so a group holding any head is never empty.
        return guidMap.isEmpty();
    }

    @Override
    public String toString() {
        return "CodeGroup[code=" + code + Printer.print(guidMap.entrySet(), "guid map") +
                Printer.print(headMap.entrySet(), "head map") + "]";
    }

    public String getCode() {
        return code;
    }
}
