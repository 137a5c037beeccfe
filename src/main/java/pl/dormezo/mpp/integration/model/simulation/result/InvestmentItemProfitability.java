/*
 * Holds the return rate of one investment item, identified by its code, name and type.
 */
package pl.dormezo.mpp.integration.model.simulation.result;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.integration.model.simulation.params.InvestmentItemType;

@Getter
@Setter
public class InvestmentItemProfitability {

    private String code;

    private String name;

    private InvestmentItemType type;

    /**
     * Starts at zero rather than null when no rate is set.
     */
    private BigDecimal rateReturn = BigDecimal.ZERO;
}
