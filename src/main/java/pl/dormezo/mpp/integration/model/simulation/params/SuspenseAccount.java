/*
 * Groups an account type with its payments and investment items.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SuspenseAccount {

    private String accountType;

    /**
     * Both lists start empty rather than null, so callers can append without a null check.
     */
    private List<Payment> payments = new ArrayList<>();

    private List<InvestmentItem> investmentItems = new ArrayList<>();
}
