package pl.dormezo.hyperon.mp.simulation.life.invest;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.mpp.mp.context.Context;

/**
 * Event of a policy value simulation. YEAR_CALCULATED events carry the policy year and what the
 * algorithm function returned for it; every event carries the simulation context.
 */
public class PolicyValueSimulationEvent extends SimulationEvent {

    public static final String SIMULATION_STARTED = "SIMULATION_STARTED";
    public static final String YEAR_CALCULATED = "YEAR_CALCULATED";
    public static final String SIMULATION_FINISHED = "SIMULATION_FINISHED";

    private static final long serialVersionUID = 4319502118733472155L;

    private final int yearNumber;
    private final transient Object yearResult;
    private final transient Context context;

    PolicyValueSimulationEvent(Object source, String eventName, int yearNumber, Object yearResult, Context context) {
        super(source, eventName);
        this.yearNumber = yearNumber;
        this.yearResult = yearResult;
        this.context = context;
    }

    public int getYearNumber() {
        return yearNumber;
    }

    public Object getYearResult() {
        return yearResult;
    }

    public Context getContext() {
        return context;
    }
}
