/*
 * Names the three operations on an element, and groups them into deletes and changes both as fixed
 * sets and as instance checks. A case-insensitive factory is used when Jackson reads JSON.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Describes what kind of operation was performed with element.
 */
public enum MpOperation {
    CREATE("CREATE"),
    UPDATE("UPDATE"),
    DELETE("DELETE");

    private String value;

    /**
     * These sets hold the same split as isDelete and isChange.
     */
    public static final Set<MpOperation> OP_DELETES = Collections.unmodifiableSet(
          Sets.newHashSet(DELETE));

    public static final Set<MpOperation> OP_CHANGES = Collections.unmodifiableSet(
          Sets.newHashSet(CREATE, UPDATE));

    MpOperation(String value) {
        this.value = value;
    }

    /**
     * Matches the constant name ignoring case, so "update" gives UPDATE. A null or unknown text
     * such as "MERGE" gives null instead of throwing.
     */
    @JsonCreator
    public static MpOperation create(String value) {
        if (null == value) {
            return null;
        }

        for (MpOperation op : MpOperation.values()) {
            if (op.toString().equalsIgnoreCase(value)) {
                return op;
            }
        }

        return null;
    }

    public boolean isDelete() {
        return this == DELETE;
    }

    public boolean isChange() {
        return this == CREATE || this == UPDATE;
    }

    public String getValue() {
        return value;
    }

}
