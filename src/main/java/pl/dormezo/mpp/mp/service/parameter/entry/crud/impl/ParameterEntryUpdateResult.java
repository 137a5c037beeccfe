/*
 * Mutable result of an update that holds the counts of deleted and inserted entries, set through
 * chained with-methods. A count that is never set, such as the insert count of a delete-only
 * update, stays 0.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

public class ParameterEntryUpdateResult {
    private int deleted;
    private int inserted;

    public ParameterEntryUpdateResult withDeleted(int deleted) {
        this.deleted = deleted;
        return this;
    }

    public ParameterEntryUpdateResult withInserted(int inserted) {
        this.inserted = inserted;
        return this;
    }

    @Override
    public String toString() {
        return "Update result:(deleted=" + deleted + ", inserted=" + inserted + "}";
    }

    public int getDeleted() {
        return deleted;
    }

    public int getInserted() {
        return inserted;
    }
}
