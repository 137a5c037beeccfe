/*
 * Three simulation scenarios, declared from pessimistic through moderate to optimistic.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

public enum SimulationVariant {
    PESSIMISTIC, MODERATE, OPTIMISTIC
}
