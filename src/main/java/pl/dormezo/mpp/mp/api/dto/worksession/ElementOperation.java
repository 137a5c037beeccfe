/*
 * Lists element operations; from maps each MpOperation to its same-named constant, so RENAME,
 * ATTACH and DETACH are never produced by it.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

public enum ElementOperation {
    CREATE, UPDATE, DELETE, RENAME, ATTACH, DETACH;

    public static ElementOperation from(MpOperation operation) {
        return switch (operation) {
            case CREATE -> ElementOperation.CREATE;
            case UPDATE -> ElementOperation.UPDATE;
            case DELETE -> ElementOperation.DELETE;
        };
    }
}
