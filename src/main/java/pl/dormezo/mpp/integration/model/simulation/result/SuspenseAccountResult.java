/*
 * Holds the totals for one account type within a year's result: premiums paid, fees, capital and
 * surrender values.
 */
package pl.dormezo.mpp.integration.model.simulation.result;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SuspenseAccountResult {

    private String accountType;

    /**
     * Every amount defaults to zero rather than null, so unset totals still read as numbers.
     */
    private BigDecimal totalPaidInPremiumAmount = BigDecimal.ZERO;

    private BigDecimal totalFees = BigDecimal.ZERO;

    private BigDecimal totalCapital = BigDecimal.ZERO;

    private BigDecimal surrenderFee = BigDecimal.ZERO;

    private BigDecimal surrenderCapital = BigDecimal.ZERO;
}
