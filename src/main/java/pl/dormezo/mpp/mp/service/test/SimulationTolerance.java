/*
 * Decides whether an actual simulation value matches the expected one. A non-numeric expected
 * holder, or a type for which isToleranceActive is false, is compared exactly with compareTo.
 * Otherwise both sides are converted to BigDecimal: equal values pass, PERCENT bounds the relative
 * difference in percent, and ABSOLUTE bounds the plain difference. The no-argument constructor is
 * ABSOLUTE with zero tolerance, so only equal values pass.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tolerance during comparing simulation output parameters.
 */
public class SimulationTolerance {
    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    private final BigDecimal tolerance;
    private final VerificationType type;
    private static final TypeConverter typeConverter = TypeConverter.getInstance();

    public SimulationTolerance(BigDecimal tolerance, VerificationType type) {
        this.tolerance = tolerance;
        this.type = type;
    }

    public SimulationTolerance() {
        this(BigDecimal.ZERO, VerificationType.ABSOLUTE);
    }

    public boolean isValidParameter(ValueHolder expected, ValueHolder actual) {
        if (!VerificationType.isToleranceActive(type) || !isProperHolder(expected)) {
            return expected.compareTo(actual) == 0;
        }
        BigDecimal expectedConv = typeConverter.getDecimal(expected);
        BigDecimal actualConv = typeConverter.getDecimal(actual);
        return isValidNumber(expectedConv, actualConv);
    }

    private boolean isProperHolder(ValueHolder expected) {
        return expected instanceof NumberHolder || expected instanceof IntegerHolder;
    }

    public boolean isValidNumber(BigDecimal expected, BigDecimal actual) {
        // The difference is actual minus expected. Testing its sign rather than using equals lets
        // 1.0 and 1.00 count as a match.
        BigDecimal diff = actual.subtract(expected);
        if (isZero(diff)) {
            return true;
        }
        return compareWithProperType(expected, actual, diff);
    }

    private boolean compareWithProperType(BigDecimal expected, BigDecimal actual, BigDecimal diff) {
        switch (type) {
            case PERCENT:
                // With a zero expected value the relative difference can't be computed, so any
                // nonzero difference fails. This also avoids dividing by zero.
                if (isZero(expected)) {
                    return false;
                }
                BigDecimal percentValue = getPercentValue(expected, diff);
                return percentValue.abs().compareTo(tolerance) <= 0;
            case ABSOLUTE:
                // Expected 10, actual 9.7 and tolerance 0.5 give |−0.3| ≤ 0.5, which passes.
                return diff.abs().compareTo(tolerance) <= 0;
            default:
                // The difference is known to be nonzero here, so this branch always returns false.
                return expected.compareTo(actual) == 0;
        }
    }

    private BigDecimal getPercentValue(BigDecimal expected, BigDecimal diff) {
        // Expected 200 and actual 203 give 3/200 = 0.015000 at six decimals, then 1.500000
        // percent. That passes a tolerance of 1.5 and fails one of 1.4.
        BigDecimal percentValue = diff.divide(expected, 6, RoundingMode.HALF_UP);
        percentValue = percentValue.multiply(PERCENT_VALUE);
        return percentValue;
    }

    private boolean isZero(BigDecimal diff) {
        return diff.signum() == 0;
    }
}
