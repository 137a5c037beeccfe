/*
 * Runs two kinds of simulation. Parameter simulations use a simulator bean fetched by name from
 * the Spring context, which is initialized with the parameters and profile code, given the
 * listeners, then executed. Policy value simulations are created by a LifeSimulationFactory. That
 * factory is built on the first such call, wired with the ParamService and ContextInspector, and
 * then reused for later calls.
 */
package pl.dormezo.mpp.mp.service.simulation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.LifeSimulationFactory;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.ContextInspector;
import pl.dormezo.mpp.mp.simulation.parameter.ParameterSimulationParameters;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;

/**
 * This is an access point to all kinds of simulations available in the project.
 *
 */
@Service
public class SimulationExecutionService {

    /**
     * Spring bean name of the parameter simulator. getBean returns a new instance only if this
     * bean is prototype-scoped; otherwise the same simulator is re-initialized on every call.
     */
    private static final String PARAMETER_SIMULATOR_NAME = "parameterSimulator";

    @Autowired
    private MpService service;

    @Autowired
    private ParamService paramService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ContextInspector contextInspector;

    // created lazily on first life simulation
    private volatile LifeSimulationFactory lifeSimulationFactory;

    public void executeParameterSimulation(ParameterSimulationParameters parameters, String profileCode, SimulationListener... listeners) {
        Simulator simulator = getSimulatorInstance(PARAMETER_SIMULATOR_NAME);
        // The simulator is initialized before listeners are registered and before execution, so
        // execute runs on the parameters and profile given here.
        simulator.initialize(parameters, profileCode);
        simulator.registerListeners(listeners);
        simulator.execute();
    }

    public void executeSimulation(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        Simulator simulator = prepareSimulatorInstance(parameters, listeners);
        simulator.execute();
    }

    /**
     * Builds the factory on the first call and reuses it afterwards. The factory creates the
     * simulator with the listeners already attached, so callers only need to execute it.
     */
    protected Simulator prepareSimulatorInstance(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        if (null == lifeSimulationFactory) {
            setupLifeSimulation();
        }
        return lifeSimulationFactory.createSimulation(parameters, listeners);
    }


    protected Simulator getSimulatorInstance(String simulatorName) {
        return applicationContext.getBean(simulatorName, Simulator.class);
    }

    /**
     * The engine and inspector are set on a local variable before it is assigned to the volatile
     * field. A thread that sees a non-null field therefore also sees a fully configured factory.
     */
    private void setupLifeSimulation() {
        LifeSimulationFactory factory = new LifeSimulationFactory();
        factory.setEngine(paramService);
        factory.setInspector(contextInspector);
        lifeSimulationFactory = factory;
    }
}
