/*
 * Carries the input for one simulation run: its name, the data sets to evaluate, the sample
 * definition and a list of typed parameters. Parameters can be appended one at a time or replaced
 * as a whole list.
 */
package pl.dormezo.mpp.mp.simulation;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;

public class SimulationDto {

    private String simulationName;
    private List<DataSetDefinition> dataSets;
    /**
     * Starts as an empty list so addParameter works without a prior setParameters call; dataSets
     * and samples start as null.
     */
    private List<SandboxArgument> parameters = new ArrayList<>();
    private SamplesDefinition samples;

    /**
     * Appends to whatever list is current, including one passed to setParameters, so that list
     * must accept additions.
     */
    public void addParameter(String parameterName, String type, String value) {
        SandboxArgument newParameter = new SandboxArgument(parameterName, type, value);
        parameters.add(newParameter);
    }

    public String getSimulationName() {
        return simulationName;
    }

    public List<DataSetDefinition> getDataSets() {
        return dataSets;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this object.
     */
    public List<SandboxArgument> getParameters() {
        return parameters;
    }

    public SamplesDefinition getSamples() {
        return samples;
    }

    public void setSimulationName(String simulationName) {
        this.simulationName = simulationName;
    }

    public void setDataSets(List<DataSetDefinition> dataSets) {
        this.dataSets = dataSets;
    }

    public void setParameters(List<SandboxArgument> parameters) {
        this.parameters = parameters;
    }

    public void setSamples(SamplesDefinition samples) {
        this.samples = samples;
    }
}
