/*
 * A simulation event named by one of the six EVENT_ constants, which can also carry a data set, a
 * sample and that sample's value. Events are created with newEvent and then filled in through
 * withDataSet and withSampleValue, which change this instance and return it for chaining.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;

public class ParameterSimulationEvent extends SimulationEvent {

    private static final long serialVersionUID = 1759868754395263221L;

    static final String EVENT_SIMULATION_STARTED = "SIMULATION_STARTED";
    static final String EVENT_SIMULATION_FINISHED = "SIMULATION_FINISHED";
    static final String EVENT_BEFORE_SAMPLE_CALCULATION = "BEFORE_SAMPLE_CALCULATION";
    static final String EVENT_AFTER_SAMPLE_CALCULATION = "AFTER_SAMPLE_CALCULATION";
    static final String EVENT_BEFORE_DATA_SET_CALCULATION = "BEFORE_DATA_SET_CALCULATION";
    static final String EVENT_AFTER_DATA_SET_CALCULATION = "AFTER_DATA_SET_CALCULATION";

    /**
     * These payload fields are transient, so they are skipped by serialization and come back null
     * on a deserialized event.
     */
    private transient DataSetDefinition dataSet;
    private transient Object sample;
    private transient Object sampleValue;

    ParameterSimulationEvent(Object source, String eventName) {
        super(source, eventName);
    }

    public DataSetDefinition getDataSet() {
        return dataSet;
    }

    public Object getSample() {
        return sample;
    }

    Object getSampleValue() {
        return sampleValue;
    }

    static ParameterSimulationEvent newEvent(Object source, String eventName) {
        return new ParameterSimulationEvent(source, eventName);
    }

    ParameterSimulationEvent withDataSet(DataSetDefinition dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /**
     * Sample and value are always set as a pair, and a second call replaces both.
     */
    ParameterSimulationEvent withSampleValue(Object sample, Object sampleValue) {
        this.sample = sample;
        this.sampleValue = sampleValue;
        return this;
    }
}
