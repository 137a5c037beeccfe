/*
 * Holds per-level text filters in two parts: up to seven leading "normal" values, and any values
 * from the eighth onward as a "vararg" part. The constructor shapes both parts once. Trailing
 * blank normal values are dropped, and null vararg values become empty strings. Querying, joining,
 * equality and printing all rely on that shape. The like/exact flag travels with the filter but
 * plays no part in equals, hashCode or toString.
 */
package pl.dormezo.mpp.mp.dao.filter;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MatrixFilter {

    /**
     * normal part of the filter
     */
    private final String[] normalFilters;

    /**
     * vararg part, everything from index 7
     */
    private final String[] varargFilters;

    /**
     * <code>true</code> - return elements like putted value
     * <br><code>false</code> - return elemnts equals to ignorecase putted value
     */
    private boolean likeSearch = true;

    private static final String[] EMPTY_ARRAY = new String[0];

    public MatrixFilter(String... levelFilters) {
        // The split happens only with eight or more values. With seven or fewer, everything is
        // normal, the vararg part is empty and hasVarargFilters returns false.
        if (levelFilters.length >= 8) {
            // Only trailing blanks are cut from positions 0 to 6, so an inner blank stays. For
            // example, ("a", "", null) becomes ["a"], while ("a", "", "b") keeps all three.
            this.normalFilters = trimRight(Arrays.copyOfRange(levelFilters, 0, 7));
            // Vararg values keep their positions and count even when blank. Nulls are replaced
            // here, so later equals and join calls never meet a null.
            this.varargFilters = notnull(Arrays.copyOfRange(levelFilters, 7, levelFilters.length));
        } else {
            this.normalFilters = trimRight(levelFilters);
            this.varargFilters = EMPTY_ARRAY;
        }
    }

    public MatrixFilter withLikeSearch(boolean likeSearch) {
        this.likeSearch = likeSearch;
        return this;
    }

    public boolean hasNormalFilters() {
        return normalFilters.length > 0;
    }

    public boolean hasVarargFilters() {
        return varargFilters.length > 0;
    }

    /**
     * Also returns true when there are no vararg values at all, because the loop never runs.
     */
    public boolean isAllVarargBlank() {
        for (String f : varargFilters) {
            if (!StringUtils.isBlank(f)) {
                return false;
            }
        }
        return true;
    }

    private String[] trimRight(String[] array) {
        if (array == null) {
            return EMPTY_ARRAY;
        }
        int len = array.length;
        // Walks back from the end while the value is null, empty or whitespace. For example, ("a",
        // " ", null) stops at len 1.
        while (len > 0 && StringUtils.isBlank(array[len - 1])) {
            --len;
        }
        // When nothing was cut, the same array instance is returned rather than a copy.
        return len < array.length ? Arrays.copyOf(array, len) : array;
    }

    private String[] notnull(String[] array) {
        if (array == null) {
            return EMPTY_ARRAY;
        }
        String[] result = new String[array.length];
        System.arraycopy(array, 0, result, 0, array.length);
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = StringUtils.EMPTY;
            }
        }
        return result;
    }

    public String getVarargsFilterJoinedValues() {
        if (!isAllVarargBlank()) {
            // Joins the values in order with the column marker between them, empty values
            // included. For example, ["a", "", "b"] gives "a%#col#%%#col#%b".
            return StringUtils.join(varargFilters, "%#col#%");
        }
        // null signals that there is no non-blank vararg value, which includes an empty vararg
        // part.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("MatrixFilter[");
        if (hasNormalFilters()) {
            appendFilters(sb, 0, normalFilters);
        }
        if (hasVarargFilters()) {
            // Vararg labels always continue from L8, whatever the length of the trimmed normal
            // part. For example, normal ["a"] with vararg ["x"] prints "MatrixFilter[L1=a L8=x ]".
            appendFilters(sb, 7, varargFilters);
        }
        sb.append(']');
        return sb.toString();
    }

    private void appendFilters(StringBuilder sb, int base, String[] filters) {
        for (int i = 0; i < filters.length; i++) {
            sb.append("L").append(base + i + 1).append('=').append(filters[i]).append(' ');
        }
    }

    @Override
    public boolean equals(Object obj) {
        // obj instanceof MatrixFilter
        if (obj instanceof MatrixFilter matrixIn) {

            // if different size of filters
            if (matrixIn.normalFilters.length != this.normalFilters.length
                    || matrixIn.varargFilters.length != this.varargFilters.length) {
                return false;
            }

            // compare each item in filters
            for (int i = 0; i < this.normalFilters.length; i++) {
                // The comparison must be null-safe because normal values can keep inner nulls.
                // Vararg values were made non-null in the constructor, so plain equals is enough
                // below.
                if (!StringUtils.equals(matrixIn.normalFilters[i], this.normalFilters[i])) {
                    return false;
                }
            }

            // compare each item in vararg filters
            for (int i = 0; i < this.varargFilters.length; i++) {
                if (!matrixIn.varargFilters[i].equals(this.varargFilters[i])) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = result * 31 + Arrays.hashCode(normalFilters);
        // The vararg hash is mixed in only when that part is non-empty. Equal filters have equal
        // lengths in both parts, so this stays consistent with equals.
        if (this.varargFilters.length > 0) {
            result = result * 31 + Arrays.hashCode(varargFilters);
        }
        return result;
    }

    public String[] getNormalFilters() {
        return normalFilters;
    }

    public String[] getVarargFilters() {
        return varargFilters;
    }

    public boolean isLikeSearch() {
        return likeSearch;
    }

    public void setLikeSearch(boolean likeSearch) {
        this.likeSearch = likeSearch;
    }
}
