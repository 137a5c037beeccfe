package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Calculated values of one simulation series, by sample, in sample order. */
@Getter
public class DataSetResult {

    @Setter
    private String name;
    private final Map<Object, Object> valuesMap = new LinkedHashMap<>();

    public void put(Object sample, Object value) {
        valuesMap.put(sample, value);
    }

    public int size() {
        return valuesMap.size();
    }
}
