/*
 * Kinds of investment item a simulation parameter can name.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

public enum InvestmentItemType {
    FUND, VEHICLE
}
