/*
 * Holds the input of a parameter simulation: the data sets to calculate, the samples definition
 * that is run for each data set, and the ParamContext the calculation reads. The context is left
 * out of JSON by @JsonIgnore, so it has to be supplied through setParamContext.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.ArrayList;
import java.util.List;

public class ParameterSimulationParameters {

    private List<DataSetDefinition> dataSets = new ArrayList<>();

    private SamplesDefinition samples;

    @JsonIgnore
    private ParamContext paramContext;

    /**
     * Appends rather than replaces, so repeated calls add data sets in call order.
     */
    public void addDataSetConfigurations(List<DataSetDefinition> dataSets) {
        this.dataSets.addAll(dataSets);
    }

    public List<DataSetDefinition> getDataSets() {
        return dataSets;
    }

    public SamplesDefinition getSamples() {
        return samples;
    }

    public ParamContext getParamContext() {
        return paramContext;
    }

    public void setSamples(SamplesDefinition samples) {
        this.samples = samples;
    }

    @JsonIgnore
    public void setParamContext(ParamContext paramContext) {
        this.paramContext = paramContext;
    }
}
