package pl.dormezo.hyperon.mp.simulation.event;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a simulation and passes each event to all of them, in registration order.
 */
public class SimulationListenerSupport {

    private final List<SimulationListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListeners(Collection<SimulationListener> newListeners) {
        listeners.addAll(newListeners);
    }

    public void dispatchEvent(SimulationEvent event) {
        for (SimulationListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
