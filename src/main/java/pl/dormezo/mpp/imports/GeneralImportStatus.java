/*
 * Outcome codes for an import, with a fixed subset that import reporting uses.
 */
package pl.dormezo.mpp.imports;

/**
 * Store general import status.
 */
public enum GeneralImportStatus {
    PUBLISHED, OK, SKIP, WARNING, ERROR;

    /**
     * Every value except PUBLISHED; the getter hands out this same array on each call, so callers
     * should not modify it.
     */
    private static final GeneralImportStatus[] IMPORTED_RELATED_STATUES = new GeneralImportStatus[]{OK, SKIP, WARNING, ERROR};

    public static GeneralImportStatus[] getImportRelatedStatues() {
        return IMPORTED_RELATED_STATUES;
    }

    public boolean isOk() {
        return this == OK;
    }

    public boolean isSkipped() {
        return this == SKIP;
    }
}
