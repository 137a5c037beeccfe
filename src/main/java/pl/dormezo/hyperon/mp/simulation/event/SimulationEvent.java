package pl.dormezo.hyperon.mp.simulation.event;

import java.util.EventObject;

/**
 * Event of a simulation run, named after the step it reports.
 */
public class SimulationEvent extends EventObject {

    private static final long serialVersionUID = -2771626393626349440L;

    private final String eventName;

    public SimulationEvent(Object source, String eventName) {
        super(source);
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
