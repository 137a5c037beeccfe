/*
 * Possible payment origins accepted as a simulation parameter.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

public enum PaymentSource {
    INSURED, EMPLOYER
}
