/*
 * Null-tolerant difference checks: general objects compare through equals, while strings treat any
 * two blank values as equal.
 */
package pl.dormezo.mpp.utils;

import org.apache.commons.lang3.StringUtils;

final class CompareTools {

    private CompareTools() {
        throw new UnsupportedOperationException();
    }

    static boolean isDifferentObject(Object firstObject, Object secondObject) {
        if (firstObject == null && secondObject == null) {
            return false;
        }

        if (firstObject != null) {
            return !firstObject.equals(secondObject);
        } else {
            // Reached only when firstObject is null and secondObject is not, so equals(null) is
            // false and a one-sided null counts as different.
            return !secondObject.equals(firstObject);
        }
    }

    static boolean isDifferentString(String firstString, String secondString) {
        // Null, "" and "  " all count as blank, so null versus "  " is not different, but "a"
        // versus null is.
        if (StringUtils.isBlank(firstString) && StringUtils.isBlank(secondString)) {
            return false;
        }

        return !StringUtils.equals(firstString, secondString);
    }
}
