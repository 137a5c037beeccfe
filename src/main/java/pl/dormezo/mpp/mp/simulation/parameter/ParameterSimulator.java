/*
 * Runs a parameter simulation: for each data set and each generated sample it computes one
 * parameter or function value and reports progress to registered listeners as events. initialize
 * must come first, since it stores the parameters and creates the listener support that
 * registerListeners and event dispatch use. execute runs the whole loop inside a session bound by
 * WorkSessionBinder. The single ParamContext from the parameters is shared and reset as the loop
 * moves between data sets and samples. The bean is prototype-scoped, so each lookup gets its own
 * instance and state.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListenerSupport;
import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.service.test.TestSimulator;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.simulation.samples.SamplesFactory;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

@Component
@Scope("prototype")
public class ParameterSimulator implements Simulator {

    private static final String ELEMENT_TYPE_PARAMETER = "parameter";
    private static final String ELEMENT_TYPE_FUNCTION = "function";


    private ParameterSimulationParameters parameters;

    private String profileCode;

    private SimulationListenerSupport listenerSupport;

    private final MpService service;

    private final WorkSessionBinder sessionBinder;

    private final TestSimulator testSimulator;

    public void initialize(Object parameters) {
        initialize(parameters, null);
    }

    @Override
    public void initialize(Object parameters, String profileCode) {
        // The cast throws ClassCastException for anything but ParameterSimulationParameters, and a
        // new listener support on each call drops listeners registered before.
        this.parameters = (ParameterSimulationParameters) parameters;
        this.profileCode = profileCode;
        this.listenerSupport = new SimulationListenerSupport();
    }

    @Override
    public void registerListeners(SimulationListener... listeners) {
        listenerSupport.registerListeners(Arrays.asList(listeners));
    }

    @Override
    public void execute() {
        // Event order for 2 data sets of 3 samples each is SIMULATION_STARTED, then for each data
        // set BEFORE_DATA_SET_CALCULATION, a BEFORE/AFTER_SAMPLE_CALCULATION pair per sample and
        // AFTER_DATA_SET_CALCULATION, then SIMULATION_FINISHED: 1 + 2 × (1 + 6 + 1) + 1 = 18
        // events.
        sessionBinder.executeWithBoundSession(false, () -> {
            // Samples are built once from the samples definition and iterated again for every data
            // set.
            Samples<?> samples = prepareSamples();

            riseEvent(ParameterSimulationEvent.newEvent(this, "SIMULATION_STARTED"));

            for (DataSetDefinition dataSet : parameters.getDataSets()) {
                initializeBeforeDataSetCalculation(dataSet);
                calculateDataSet(dataSet, samples);
            }

            riseEvent(ParameterSimulationEvent.newEvent(this, "SIMULATION_FINISHED"));
        });
    }

    private void calculateDataSet(DataSetDefinition dataSet, Samples<?> samples) {
        riseEvent(ParameterSimulationEvent.newEvent(this, "BEFORE_DATA_SET_CALCULATION")
                .withDataSet(dataSet));

        for (Object sample : samples) {
            initializeBeforeSampleCalculation(sample);
            calculateSample(dataSet, sample);
        }

        riseEvent(ParameterSimulationEvent.newEvent(this, "AFTER_DATA_SET_CALCULATION")
                .withDataSet(dataSet));
    }

    private void calculateSample(DataSetDefinition dataSet, Object sample) {
        riseEvent(ParameterSimulationEvent.newEvent(this, "BEFORE_SAMPLE_CALCULATION")
                .withDataSet(dataSet)
                .withSampleValue(sample, null));

        // The value is computed from the shared context as the sample setup left it; the BEFORE
        // event carries the sample with a null value, the AFTER event carries the computed one.
        Object value = calculateValue(dataSet.getType(), dataSet.getName(), parameters.getParamContext());

        riseEvent(ParameterSimulationEvent.newEvent(this, "AFTER_SAMPLE_CALCULATION")
                .withDataSet(dataSet)
                .withSampleValue(sample, value));

    }

    private Samples<?> prepareSamples() {
        SamplesDefinition samplesDefinition = parameters.getSamples();
        return SamplesFactory.createSamples(samplesDefinition.getSamplesType(), samplesDefinition.getPropertyType(), samplesDefinition.getSettings());
    }


    /**
     * Resets the context, then stores the sample under the property name from the samples
     * definition; the context must be a Context instance for the cast to succeed.
     */
    private void initializeBeforeSampleCalculation(Object sample) {
        Context context = (Context) parameters.getParamContext();
        context.reset();
        context.set(parameters.getSamples().getPropertyName(), null, sample);
    }

    /**
     * Clears the shared context before loading this data set's overwritten parameters, so values
     * from the previous data set are not carried over.
     */
    private void initializeBeforeDataSetCalculation(DataSetDefinition dataSet) {
        Context context = (Context) parameters.getParamContext();
        context.reset();
        for (Map.Entry<String, Object> p : dataSet.getOverwrittenParameters().entrySet()) {
            context.set(p.getKey(), null, p.getValue());
        }
    }


    /**
     * Only the types "parameter" and "function" are accepted. A parameter is read through
     * MpService with the profile code, and a function is simulated by TestSimulator with no
     * argument sources. Any other type, null included, throws RuntimeException.
     */
    private Object calculateValue(String type, String name, ParamContext context) {
        Object value;

        if (ELEMENT_TYPE_PARAMETER.equals(type)) {
            value = service.get(name, profileCode, context);
        } else if (ELEMENT_TYPE_FUNCTION.equals(type)) {
            value = simulateFunctionInSession(name, (Context) context, Collections.emptyList(), profileCode);
        } else {
            throw new RuntimeException("unknown element type");
        }

        return value;
    }

    private void riseEvent(ParameterSimulationEvent event) {
        listenerSupport.dispatchEvent(event);
    }

    /**
     * Wraps the TestSimulator call in its own computeWithBoundSession call and returns its result.
     */
    private Object simulateFunctionInSession(String functionName, Context context, Collection<FunctionArgumentValueSource> argumentSources, String profileCode) {
        return sessionBinder.computeWithBoundSession(false, () -> testSimulator.simulateFunction(functionName, context, argumentSources, profileCode));
    }

    public ParameterSimulator(MpService service, WorkSessionBinder sessionBinder, TestSimulator testSimulator) {
        this.service = service;
        this.sessionBinder = sessionBinder;
        this.testSimulator = testSimulator;
    }
}
