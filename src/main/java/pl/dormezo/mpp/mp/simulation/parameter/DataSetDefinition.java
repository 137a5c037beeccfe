package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One series of a parameter simulation: the element (name and type) calculated for each sample, the series name and
 * the context values overwritten for it.
 */
@Getter
@Setter
public class DataSetDefinition {

    private String name;
    private String type;
    private String dataSetName;
    private Map<String, Object> overwrittenParameters = new HashMap<>();
}
