/*
 * Holds replacement values for the levels of a parameter entry that come after the key. The first
 * keyLength levels form the key, and levels keyLength through parameterLevelCount-1 take values.
 * Element i of each input row is stored under level keyLength+i in its own MatrixValuesHolder. An
 * empty collection, or a single empty row, stores no entries and sets the delete flag instead.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.mp.api.helper.MatrixValuesHolder;

public class ParameterEntryUpdateValuesHolder {
    private List<MatrixValuesHolder> entries = new ArrayList<>();
    private Set<Integer> entryLevelIds;
    private boolean delete;

    public ParameterEntryUpdateValuesHolder(int parameterLevelCount, int keyLength, String[] values) {
        this(parameterLevelCount, keyLength, Collections.singletonList(values));
    }

    public ParameterEntryUpdateValuesHolder(int parameterLevelCount, int keyLength, Collection<String[]> updateValues) {
        // Computed before the values are checked, so a delete-mode holder still reports its value
        // level ids.
        this.entryLevelIds = getEntryLevelIds(parameterLevelCount, keyLength);
        if (hasNoValues(updateValues)) {
            this.delete = true;
        } else {
            for (String[] entryValues : updateValues) {
                this.entries.add(new MatrixValuesHolder(getLevelMappingForValueRow(parameterLevelCount, keyLength, entryValues)));
            }
        }
    }

    private Set<Integer> getEntryLevelIds(int parameterLevelCount, int keyLength) {
        // Example: five levels with key length 2 give {2,3,4} in ascending order. A key length
        // above the level count makes the capacity negative, and LinkedHashSet then throws
        // IllegalArgumentException.
        final Set<Integer> levelIds = new LinkedHashSet<>(parameterLevelCount - keyLength);
        for (int i = keyLength; i < parameterLevelCount; i++) {
            levelIds.add(i);
        }
        return levelIds;
    }


    private boolean hasNoValues(Collection<String[]> values) {
        // Only one empty row means delete. Two empty rows do not, and they would then fail in the
        // level mapping unless no value levels exist.
        return values.size() == 0 || (values.size() == 1 && values.iterator().next().length == 0);
    }

    private Map<Integer, String> getLevelMappingForValueRow(int parameterLevelCount, int startIndex, String[] valueRow) {
        Map<Integer, String> levelMapping = new HashMap<>();
        for (int i = startIndex; i < parameterLevelCount; i++) {
            // Example: start 2, four levels and row [x,y] give {2=x, 3=y}. A row shorter than the
            // value level count throws ArrayIndexOutOfBoundsException, and extra elements are
            // ignored.
            levelMapping.put(i, valueRow[i - startIndex]);
        }
        return levelMapping;
    }

    public int getEntriesCount() {
        return entries.size();
    }

    public MatrixValuesHolder getEntryHolder(int entryId) {
        return entries.get(entryId);
    }

    /**
     * entryId is the row's position in input order, and List.get throws for an index out of range.
     */
    public String getValue(int entryId, int levelId) {
        MatrixValuesHolder entry = getEntryHolder(entryId);
        if (entry == null) {
            return null;
        }
        return getValue(entry, levelId);
    }

    private String getValue(MatrixValuesHolder entry, int index) {
        // Key levels always yield null here, so callers must take key values from the criteria.
        if (!entryLevelIds.contains(index)) {
            return null;
        }
        return entry.getValue(index);
    }

    @Override
    public String toString() {
        return "ParameterEntryUpdateValuesHolder{" +
                "entries=" + entries +
                ", entryLevelIds=" + entryLevelIds +
                ", delete=" + delete +
                '}';
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this holder.
     */
    public List<MatrixValuesHolder> getEntries() {
        return entries;
    }

    public Set<Integer> getEntryLevelIds() {
        return entryLevelIds;
    }

    public boolean isDelete() {
        return delete;
    }
}
