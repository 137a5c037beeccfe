/*
 * Maps a filter value to lowercase text, turning null into an empty string.
 */
package pl.dormezo.mpp.ui.filter;

public class FilterUtils {

    private FilterUtils(){
        throw new IllegalStateException("util class");
    }

    public static String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

}
