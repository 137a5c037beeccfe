/*
 * Holds one year's simulation totals: premiums paid, fees, capital and surrender values. It also
 * breaks these down by account, by investment item and by charge code.
 */
package pl.dormezo.mpp.integration.model.simulation.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AnnualResult {

    private int yearNumber;

    private BigDecimal totalPaidInPremiumAmount = BigDecimal.ZERO;

    private BigDecimal totalFees = BigDecimal.ZERO;

    private BigDecimal totalCapital = BigDecimal.ZERO;

    private BigDecimal surrenderFee = BigDecimal.ZERO;

    private BigDecimal surrenderCapital = BigDecimal.ZERO;

    private List<SuspenseAccountResult> suspenseAccountResults = new ArrayList<>();

    private List<InvestmentItemProfitability> itemProfitabilities = new ArrayList<>();

    /**
     * Starts empty and is filled only through the setter or the live map that the getter returns.
     */
    private Map<String, BigDecimal> totalFeesPerChargeCode = new HashMap<>();

    /**
     * Appends to whichever list is currently held, including one passed to the setter, and
     * duplicates are kept.
     */
    public boolean addSuspenseAccountResult(SuspenseAccountResult e) {
        return this.suspenseAccountResults.add(e);
    }

    public boolean addInvestmentItemProfitability(InvestmentItemProfitability e) {
        return this.itemProfitabilities.add(e);
    }
}
