/*
 * Validates a string by parsing it to BigDecimal through Oblevik's TypeConverter. Only
 * NumberFormatException counts as invalid and is logged; any other runtime exception reaches the
 * caller.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BigDecimalValidator {
    private static final TypeConverter typeConverter = TypeConverter.getInstance();

    private BigDecimalValidator() {
        throw new UnsupportedOperationException();
    }

    public static boolean isValid(String value) {
        try {
            parse(value);
            return true;
        } catch (NumberFormatException e) {
            log.error("BigDecimal parsing error for string {}", value);
            return false;
        }
    }

    public static BigDecimal parse(String value) {
        return typeConverter.getDecimal(value);
    }
}
