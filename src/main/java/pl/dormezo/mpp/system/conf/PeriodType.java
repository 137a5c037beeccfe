/*
 * Lists the year, month and day units a Period can step back by, and maps a single letter to one
 * of them.
 */
package pl.dormezo.mpp.system.conf;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public enum PeriodType {
    YEAR,
    MONTH,
    DAY;

    public static PeriodType get(char c) {

        // The letter is upper-cased first, so 'r' and 'y' both give YEAR, and any other letter
        // throws.
        switch (Character.toUpperCase(c)) {
            case 'R':
            case 'Y':
                return YEAR;
            case 'M':
                return MONTH;
            case 'D':
                return DAY;
        }

        throw new OblevikRuntimeException("Illegal char to create PeriodType: " + c);
    }
}
