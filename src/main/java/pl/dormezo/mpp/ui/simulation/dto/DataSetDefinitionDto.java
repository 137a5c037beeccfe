package pl.dormezo.mpp.ui.simulation.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One data series of a simulation chart: its name, the element it shows and the parameters
 * overwritten for it. The id only tells series apart on screen.
 */
@Getter
@Setter
@ToString
public class DataSetDefinitionDto {

    private UUID id = UUID.randomUUID();
    private String dataSetName;
    private ElementNameTypeDto elementNameType;
    private Map<String, Object> overwrittenParameters = new HashMap<>();

    public boolean isDataSetNameBlank() {
        return StringUtils.isBlank(dataSetName);
    }
}
