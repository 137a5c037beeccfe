/*
 * Separates regular payments from single payments in simulations.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

public enum PaymentType {
    REGULAR, SINGLE
}
