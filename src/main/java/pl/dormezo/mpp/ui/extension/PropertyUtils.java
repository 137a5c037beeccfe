/*
 * String helpers for dot-separated property keys. For example, removePrefix("a.b.c",
 * addPropertySeparator("a")) gives "b.c", and a key that does not start with the prefix is
 * returned unchanged.
 */
package pl.dormezo.mpp.ui.extension;

import org.apache.commons.lang3.StringUtils;

public class PropertyUtils {
    private PropertyUtils(){
        throw new UnsupportedOperationException();
    }

    public static String removePrefix(String propertyKey, String prefix) {
        return StringUtils.startsWith(
                propertyKey,
                prefix) ? StringUtils
                .substringAfter(propertyKey, prefix) :
                propertyKey;
    }

    public static String addPropertySeparator(String propertyKey){
        return propertyKey +
                ".";
    }
}
