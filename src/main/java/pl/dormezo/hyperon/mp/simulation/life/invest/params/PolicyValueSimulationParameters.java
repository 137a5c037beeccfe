package pl.dormezo.hyperon.mp.simulation.life.invest.params;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Input of a policy value simulation: the product (profile) whose functions run, the term in years,
 * the allocation algorithm function called once per policy year, an optional function run before
 * the first year, and the context values (path to value) the functions read.
 */
@Getter
@Setter
@ToString
public class PolicyValueSimulationParameters {

    private String productCode;
    private int insuranceTermInYears;
    private String algorithmFunction;
    private String preProcessFunction;
    private Map<String, Object> contextElements = new LinkedHashMap<>();

    public void addContextElement(String path, Object value) {
        contextElements.put(path, value);
    }
}
