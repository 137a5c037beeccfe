/*
 * One payment in an account, with its amount, type, source, frequency and an optional month
 * number.
 */
package pl.dormezo.mpp.integration.model.simulation.params;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Payment {

    /**
     * Amount defaults to zero, while the other fields stay null until set.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    private PaymentType type;

    private PaymentSource source;

    private Frequency frequency;

    private Integer monthNumber;
}
