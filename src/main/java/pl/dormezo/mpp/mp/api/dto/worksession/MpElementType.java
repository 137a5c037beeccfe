/*
 * Names the kinds of element a work session records, and lets Jackson read them from JSON text
 * regardless of letter case.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum MpElementType {
    PARAMETER,
    FUNCTION,
    UTIL_FUNCTION,
    DOMAIN_OBJECT,
    FLOW;

    @JsonCreator
    public static MpElementType create(String value) {
        if(null == value) {
            return null;
        }
        // Scans every constant with a case-insensitive compare, so "Flow" yields FLOW; null or
        // unmatched text gives null rather than an exception.
        for (MpElementType op : values()) {
            if(op.name().equalsIgnoreCase(value)) {
                return op;
            }
        }
        return null;
    }

}
