/*
 * Simulation listener that turns each calculated policy year into an AnnualResult and appends it
 * to one SimulationResult. onEvent is called for every event; only year-calculated events add a
 * row. After the simulation, getSimulationResult returns the collected years in the order their
 * events arrived.
 */
package pl.dormezo.mpp.integration.controller.simulation;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.PolicyValueSimulationEvent;
import pl.dormezo.mpp.integration.model.simulation.result.AnnualResult;
import pl.dormezo.mpp.integration.model.simulation.result.SimulationResult;

/**
 * Collects one annual result per calculated policy year. The algorithm function returns either an
 * AnnualResult or a map of its property names to values.
 */
public class ResultBuilder implements SimulationListener {

    /**
     * One result per builder; reusing a builder for a second simulation would append to the same
     * list.
     */
    private final SimulationResult simulationResult = new SimulationResult();

    @Override
    public void onEvent(SimulationEvent event) {
        // Every other event name is ignored, so only completed years produce rows.
        if (!PolicyValueSimulationEvent.YEAR_CALCULATED.equals(event.getEventName())) {
            return;
        }
        // Relies on each event with this name being a PolicyValueSimulationEvent.
        PolicyValueSimulationEvent yearEvent = (PolicyValueSimulationEvent) event;
        Object yearResult = yearEvent.getYearResult();
        // An AnnualResult is used as is; any other value, including null, starts from an empty
        // one.
        AnnualResult annualResult = yearResult instanceof AnnualResult ? (AnnualResult) yearResult : new AnnualResult();
        // For a map, each key is set as the bean property of that name, e.g. a value under
        // "yearNumber" is set here and then overwritten below.
        if (yearResult instanceof Map) {
            try {
                BeanUtils.populate(annualResult, (Map<String, ?>) yearResult);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Reflection failures are rethrown with the year number so the bad year can be
                // found.
                throw new IllegalArgumentException("unexpected result of year " + yearEvent.getYearNumber(), e);
            }
        }
        // Set last so the event's year always wins over any value the function returned.
        annualResult.setYearNumber(yearEvent.getYearNumber());
        simulationResult.addAnnualResult(annualResult);
    }

    /**
     * Returns the same instance that keeps growing, not a copy; read it after the simulation ends.
     */
    public SimulationResult getSimulationResult() {
        return simulationResult;
    }
}
