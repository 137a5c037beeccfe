/*
 * Wraps one row of string cells together with an entry id and an optional parameter id, for the
 * engine's ParameterEntry contract. getCell returns null past the end of the row instead of
 * failing. getLevels returns the same array as getRow. toString includes parameterId only when it
 * is set.
 */
package pl.dormezo.mpp.mp.api.dto;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import java.util.Arrays;

public class ParameterEntryDto implements ParameterEntry {
    /**
     * Starting capacity for the toString builder.
     */
    private static final int INIT_LEN = 64;
    private int id;
    private String[] row;
    private Integer parameterId;

    public ParameterEntryDto(int id, String[] row) {
        this.id = id;
        this.row = row;
    }

    public ParameterEntryDto(int id, String[] row, Integer parameterId) {
        this.id = id;
        this.row = row;
        this.parameterId = parameterId;
    }

    public ParameterEntryDto(String... row) {
        this.row = row;
    }

    /**
     * A negative index is not guarded and fails on the array access.
     */
    public String getCell(int idx) {
        return idx < row.length ? row[idx] : null;
    }

    public String[] getLevels() {
        return getRow();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(INIT_LEN);
        sb.append("ParameterEntryDto[id=").append(id);
        sb.append(", row=").append(Arrays.toString(row));
        if (parameterId != null) {
            sb.append(", parameterId=").append(parameterId);
        }
        sb.append(']');

        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public String[] getRow() {
        return row;
    }

    public Integer getParameterId() {
        return parameterId;
    }
}
