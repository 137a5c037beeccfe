/*
 * Builds engine uid strings by concatenation; the master-id and function overloads both reuse the
 * three-argument form.
 */
package pl.dormezo.mpp.mp.helper;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Engine uids: {@code code[@version]:sessionId[#masterId]}, the form ParamCacheManager keys its index by.
 */
public final class UidHelper {

    private UidHelper() {
    }

    public static String uid(String code, RegionVersionDto rv, int sid) {
        return code + (rv != null ? "@" + rv.getNumber() : "") + ":" + sid;
    }

    public static String uid(String code, RegionVersionDto rv, int sid, int masterId) {
        // Example: code "X", version number "2", sid 5, master 9 gives "X@2:5#9"; a master id of
        // zero or less adds nothing.
        return uid(code, rv, sid) + (masterId > 0 ? "#" + masterId : "");
    }

    public static String uid(FunctionDto f) {
        return uid(f.getName(), f.getRegionVersion(), f.getSessionId());
    }
}
