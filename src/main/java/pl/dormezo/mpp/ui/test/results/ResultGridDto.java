/*
 * A row is built by chaining withMapping calls on one instance, e.g. new
 * ResultGridDto(3).withMapping("a", 1).withMapping("b", 2).
 */
package pl.dormezo.mpp.ui.test.results;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Row of the results grid: the value of each output column.
 */
public class ResultGridDto {

    private final int id;
    /**
     * LinkedHashMap keeps columns in first-mapped order, and mapping a column again replaces its
     * value in place. getColumnIds returns the live key set.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ResultGridDto() {
        this(0);
    }

    public ResultGridDto(int id) {
        this.id = id;
    }

    public ResultGridDto withMapping(String columnId, Object value) {
        values.put(columnId, value);
        return this;
    }

    public Object get(String columnId) {
        return values.get(columnId);
    }

    public Set<String> getColumnIds() {
        return values.keySet();
    }

    public int getId() {
        return id;
    }
}
