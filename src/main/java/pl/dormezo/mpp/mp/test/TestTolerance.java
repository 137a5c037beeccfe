/*
 * Holds an immutable verification tolerance made of a verification type and an optional decimal
 * value, built from JSON through the annotated constructor.
 */
package pl.dormezo.mpp.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pl.dormezo.mpp.mp.service.test.VerificationType;

public class TestTolerance {

    private final VerificationType type;

    @Nullable
    private final BigDecimal value;

    public TestTolerance(
            @JsonProperty("type") VerificationType type,
            @JsonProperty("value") @Nullable String valueString
    ) {
        this.type = type;
        // The value is parsed only when the type is active; otherwise any given string is dropped
        // and the value stays null.
        this.value = type.isActive() ? getValueValidated(valueString) : null;
    }

    /**
     * Blank input gives null; text that NumberUtils.isCreatable accepts, such as "0.05", goes to
     * the BigDecimal constructor, and any other text throws IllegalArgumentException.
     */
    private static BigDecimal getValueValidated(String valueString) {
        if (StringUtils.isBlank(valueString)) {
            return null;
        } else if(NumberUtils.isCreatable(valueString)) {
            return new BigDecimal(valueString);
        } else {
            throw new IllegalArgumentException("Cannot create tolerance value from " + valueString);
        }
    }

    /**
     * none and noTolerance differ only in their type; both leave the value null.
     */
    public static TestTolerance none() {
        return new TestTolerance(VerificationType.NONE, null);
    }

    public static TestTolerance noTolerance() {
        return new TestTolerance(VerificationType.NO_TOLERANCE, null);
    }

    @JsonIgnore
    public String getValueAsString() {
        // Returns an empty string, not "null", when no value is set.
        return value == null ? "" : value.toString();
    }

    public VerificationType getType() {
        return type;
    }

    @Nullable
    public BigDecimal getValue() {
        return value;
    }

}
