/*
 * Base criteria that pair a parameter id and level count with per-level key values kept in a
 * MatrixValuesHolder, and test data rows against those values. The values come from a level-id
 * map, a key array, or a copy of other criteria. matches then checks each level id held, comparing
 * the row cell at that index with the stored value.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.util.criteria;

import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.helper.MatrixValuesHolder;

/**
 * Abstract search criteria for parameter entry
 */
@ToString
@EqualsAndHashCode
public abstract class AbstractParameterEntryCriteria {

    @Getter
    protected int pid;
    @Getter
    protected int parameterLevelsCount;
    protected MatrixValuesHolder matrixValuesHolder;

    public AbstractParameterEntryCriteria(Map<Integer, String> keyLevelsMapping, int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(keyLevelsMapping);
    }

    public AbstractParameterEntryCriteria(String[] key, int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(key);
    }

    /**
     * Copies the holder through MatrixValuesHolder.copy rather than sharing the other criteria's
     * instance.
     */
    public AbstractParameterEntryCriteria(AbstractParameterEntryCriteria otherCriteria) {
        this.pid = otherCriteria.pid;
        this.parameterLevelsCount = otherCriteria.parameterLevelsCount;
        this.matrixValuesHolder = MatrixValuesHolder.copy(otherCriteria.matrixValuesHolder);
    }

    public String getKeyValue(int index) {
        return matrixValuesHolder.getValue(index);
    }

    public Set<Integer> getLevelsIds() {
        return matrixValuesHolder.getLevelsIds();
    }

    public boolean containsLevel(int levelId) {
        return matrixValuesHolder.containsLevel(levelId);
    }

    /**
     * A row matches only when, for every level id held, the row has a cell at that index equal to
     * the stored value; with no level ids held, any row matches. E.g. ids {0, 2} holding "A" and
     * "B" match ["A", "x", "B"] but not ["A", "x"].
     */
    public boolean matches(String[] row) {
        int rowLength = row.length;

        for (Integer levelId : getLevelsIds()) {
            // A row too short to reach this level's column cannot match, and this also keeps
            // row[levelId] in bounds.
            if (rowLength <= levelId) {
                return false;
            }

            String rowValue = row[levelId];
            String keyValue = matrixValuesHolder.getValue(levelId);

            if (!valueMatchesFilterValue(rowValue, keyValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * StringUtils.equals counts two nulls as equal and null against non-null as different, so an
     * unset key value matches only a null cell.
     */
    private boolean valueMatchesFilterValue(String parameterValue, String filterValue) {
        return StringUtils.equals(parameterValue, filterValue);
    }
}
