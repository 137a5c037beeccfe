package pl.dormezo.mpp.mp.dao.es;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for storing a single level value of a row in external storage
 * and replacing it in the row with a pointer. It is not thread safe.
 */
public class ExternalRequest {

    private final String[] row;

    private final int levelIndex;

    private final int externalId;

    /**
     * Value that was in the row before the pointer was written; stays null until setValuePointer
     * runs on an index inside the row.
     */
    private String prev;


    public ExternalRequest(String[] row, int levelIndex, int externalId) {
        this.row = row;
        this.levelIndex = levelIndex;
        this.externalId = externalId;
    }


    public String getValue() {
        return exists(levelIndex) ? row[levelIndex] : null;
    }


    public void setValuePointer() {
        if (exists(levelIndex)) {
            this.prev = getValue();
            row[levelIndex] = "@" + externalId;
        }
    }


    public String getRowAsString() {
        return StringUtils.join(row, ';');
    }


    /**
     * Only the upper bound is checked.
     */
    private boolean exists(int levelIndex) {
        return row != null && levelIndex < row.length;
    }


    public int getExternalId() {
        return externalId;
    }


    public String getPrev() {
        return prev;
    }
}
