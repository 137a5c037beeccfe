/*
 * Serializable description of one investment item in an account, with its code, type, display name
 * and split share.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InvestmentItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code; // Kod wehiku/ funduszu w repozytorium

    /**
     * Defaults to FUND when no type is set.
     */
    private InvestmentItemType type = InvestmentItemType.FUND;

    /**
     * Starts at zero rather than null, so an unset split is still a number.
     */
    private BigDecimal split = BigDecimal.ZERO;

    private String name;
}
