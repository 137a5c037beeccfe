/*
 * Fixed set of payment frequencies used as simulation parameters.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

public enum Frequency {
    SINGLE, MONTHLY, QUARTERLY, HALF_YEARLY, YEARLY
}
