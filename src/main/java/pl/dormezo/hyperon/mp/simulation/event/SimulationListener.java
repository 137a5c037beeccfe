/*
 * Callback through which a simulation hands each of its events to an observer.
 */
package pl.dormezo.hyperon.mp.simulation.event;

import java.util.EventListener;

public interface SimulationListener extends EventListener {

    void onEvent(SimulationEvent event);
}
