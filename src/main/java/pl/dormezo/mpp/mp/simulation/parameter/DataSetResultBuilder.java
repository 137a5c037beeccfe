/*
 * Listens to simulation events and builds one result per data set, holding the sample values
 * reported for it. It expects SIMULATION_STARTED first, then for each data set a
 * BEFORE_DATA_SET_CALCULATION, one AFTER_SAMPLE_CALCULATION per sample and an
 * AFTER_DATA_SET_CALCULATION.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;

public class DataSetResultBuilder implements SimulationListener {
    private List<DataSetResult> result;
    private DataSetResult currentDataSetResult;

    @Override
    public void onEvent(SimulationEvent event) {
        String operationName = event.getEventName();
        // The cast runs before the event name is checked, so every event passed in must be a
        // ParameterSimulationEvent.
        ParameterSimulationEvent parameterEvent = (ParameterSimulationEvent) event;
        switch (operationName) {
            case "SIMULATION_STARTED":
                result = new ArrayList<>();
                break;
            case "BEFORE_SAMPLE_CALCULATION":
                break;
            case "AFTER_SAMPLE_CALCULATION":
                // Requires a preceding BEFORE_DATA_SET_CALCULATION; otherwise currentDataSetResult
                // is null.
                currentDataSetResult.put(parameterEvent.getSample(), parameterEvent.getSampleValue());
                break;
            case "BEFORE_DATA_SET_CALCULATION":
                currentDataSetResult = new DataSetResult();
                currentDataSetResult.setName(parameterEvent.getDataSet().getDataSetName());
                break;
            case "AFTER_DATA_SET_CALCULATION":
                result.add(currentDataSetResult);
                // Cleared so a sample arriving outside a data set is not added to a finished
                // result.
                currentDataSetResult = null;
                break;
            default:
                break;
        }
    }

    /**
     * Returns null until SIMULATION_STARTED has been received.
     */
    public List<DataSetResult> getSimulationResult() {
        return result;
    }
}
