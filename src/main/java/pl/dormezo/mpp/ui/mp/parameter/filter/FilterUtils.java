/*
 * Joins included codes, and excluded codes prefixed with a minus sign, into one space-separated
 * string.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.Set;

public class FilterUtils {

    /**
     * Throws even on reflective instantiation, because the class holds only static helpers.
     */
    private FilterUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Included codes come first, then excluded ones, each in its set's iteration order. For
     * example, included {A} and excluded {B} give "A -B", and two empty sets give "".
     */
    public static String getAsString(Set<String> included, Set<String> excluded) {
        StringBuilder result = new StringBuilder();

        for (String code : included) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(code);
        }
        for (String code : excluded) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append('-').append(code);
        }

        return result.toString();
    }
}
