package pl.dormezo.hyperon.mp.simulation;

import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;

/**
 * One simulation run: initialize it, register the listeners that receive its events, execute.
 */
public interface Simulator {

    void initialize(Object parameters, String profileCode);

    void registerListeners(SimulationListener... listeners);

    void execute();
}
