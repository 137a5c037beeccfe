package pl.dormezo.mpp.integration.controller.simulation;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.mpp.integration.model.simulation.params.SimulationParameters;

/**
 * Maps the API simulation request to the engine parameters. Values the functions read from the
 * context (valuation date, variant, funds, accounts...) go under the simulation.* paths, next to
 * the request's own context elements.
 */
public class ParametersConverter {

    public PolicyValueSimulationParameters convert(SimulationParameters source) {
        PolicyValueSimulationParameters target = new PolicyValueSimulationParameters();
        target.setProductCode(source.getProductCode());
        target.setInsuranceTermInYears(source.getInsuranceTermInYears());
        target.setAlgorithmFunction(source.getAlgorithmFunction());
        target.setPreProcessFunction(source.getPreProcessFunction());
        source.getContextElements().forEach(target::addContextElement);
        target.addContextElement("simulation.valuationDate", source.getValuationDate());
        target.addContextElement("simulation.insuredCount", source.getInsuredCount());
        target.addContextElement("simulation.variant", source.getSimulationVariant());
        target.addContextElement("simulation.algorithmParameter", source.getAlgorithmParameter());
        target.addContextElement("simulation.fundsParameter", source.getFundsParameter());
        target.addContextElement("simulation.accounts", source.getAccounts());
        return target;
    }
}
