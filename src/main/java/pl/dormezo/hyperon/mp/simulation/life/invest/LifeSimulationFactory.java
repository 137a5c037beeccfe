/*
 * Builds policy value simulations and runs them. createSimulation creates a simulation with the
 * factory's engine and inspector, initializes it with the parameters and uses the product code as
 * its profile, then registers the listeners. execute creates a context and copies the context
 * elements into it. It then runs the optional pre-process function and calls the algorithm
 * function once per policy year, with the year also stored at YEAR_NUMBER_PATH. Started, per-year
 * and finished events go to the listeners in that order. setEngine and setInspector must be called
 * before createSimulation, because each simulation keeps the references it was built with.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListenerSupport;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.context.ContextInspector;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;

/**
 * Creates policy value simulations of life investment products, run on the engine given by
 * setEngine, with contexts that ask the inspector given by setInspector for the types of missing properties.
 */
public class LifeSimulationFactory {

    /** Context path of the policy year (1 to the term) while the algorithm function runs. */
    static final String YEAR_NUMBER_PATH = "simulation.yearNumber";

    private ParamService engine;
    private ContextInspector inspector;

    public void setEngine(ParamService engine) {
        this.engine = engine;
    }

    public void setInspector(ContextInspector inspector) {
        this.inspector = inspector;
    }

    /**
     * Setting a new engine or inspector on the factory later does not change a simulation already
     * created. With no listeners the array is empty, and events then reach no one.
     */
    public Simulator createSimulation(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        Simulator simulation = new PolicyValueSimulation(engine, inspector);
        simulation.initialize(parameters, parameters.getProductCode());
        simulation.registerListeners(listeners);
        return simulation;
    }

    /**
     * Fills the context from the parameters, runs the pre-process function, then the algorithm
     * function for each policy year, reporting each year's result to the listeners.
     */
    private static class PolicyValueSimulation implements Simulator {

        private final ParamService engine;
        private final ContextInspector inspector;
        private final SimulationListenerSupport listenerSupport = new SimulationListenerSupport();
        private PolicyValueSimulationParameters parameters;
        private String profileCode;

        PolicyValueSimulation(ParamService engine, ContextInspector inspector) {
            this.engine = engine;
            this.inspector = inspector;
        }

        @Override
        public void initialize(Object parameters, String profileCode) {
            // A parameters object of any other type throws ClassCastException here.
            this.parameters = (PolicyValueSimulationParameters) parameters;
            this.profileCode = profileCode;
        }

        @Override
        public void registerListeners(SimulationListener... listeners) {
            listenerSupport.registerListeners(Arrays.asList(listeners));
        }

        @Override
        public void execute() {
            Context context = new Context(inspector, profileCode);
            // Elements are set in map iteration order, which for the default LinkedHashMap is
            // insertion order.
            parameters.getContextElements().forEach((path, value) -> context.set(path, null, value));
            // A null or blank name skips the call; otherwise the function runs once, before the
            // started event.
            if (StringUtils.isNotBlank(parameters.getPreProcessFunction())) {
                engine.call(parameters.getPreProcessFunction(), context, profileCode);
            }
            // The started event carries year 0 and no result.
            dispatch(PolicyValueSimulationEvent.SIMULATION_STARTED, 0, null, context);
            // A term of 3 runs years 1, 2 and 3; a term of 0 or less runs no year, so only the
            // started and finished events are sent.
            for (int year = 1; year <= parameters.getInsuranceTermInYears(); year++) {
                // The year is stored before the call, so the algorithm function can read it from
                // the context as well as from its argument.
                context.set(YEAR_NUMBER_PATH, null, year);
                Object result = engine.call(parameters.getAlgorithmFunction(), context, profileCode, year);
                dispatch(PolicyValueSimulationEvent.YEAR_CALCULATED, year, result, context);
            }
            // The finished event reports the term as its year even when no year ran.
            dispatch(PolicyValueSimulationEvent.SIMULATION_FINISHED, parameters.getInsuranceTermInYears(), null, context);
        }

        /**
         * Every event shares this run's single context, so a listener that keeps it sees later
         * changes.
         */
        private void dispatch(String name, int year, Object result, Context context) {
            listenerSupport.dispatchEvent(new PolicyValueSimulationEvent(this, name, year, result, context));
        }
    }
}
