/*
 * Builds the default search configuration for each category and trims long text to a window of
 * about maxLength characters around the first case-insensitive match of a search phrase. Ends that
 * were cut off are marked with "[...]".
 */
package pl.dormezo.mpp.ui.search.global.util;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Arrays.asList;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.CONTEXT;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.DOMAIN;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.FUNCTION;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.PARAMETER;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

public class GlobalSearchUtil {

    /**
     * Each of the four categories gets a configuration built from that category's own search
     * elements, and ImmutableMap keeps the mapping from being changed at runtime.
     */
    public static final Map<GlobalSearchCategory, CategoryConfiguration> BASIC_CONFIGURATION_MAPPING =
            ImmutableMap.of(GlobalSearchCategory.PARAMETER, new CategoryConfiguration(asList(PARAMETER.getSearchElements())),
                            GlobalSearchCategory.FUNCTION, new CategoryConfiguration(asList(FUNCTION.getSearchElements())),
                            GlobalSearchCategory.DOMAIN, new CategoryConfiguration(asList(DOMAIN.getSearchElements())),
                            GlobalSearchCategory.CONTEXT, new CategoryConfiguration(asList(CONTEXT.getSearchElements())));

    /**
     * Throws, so this static holder cannot be instantiated even through reflection.
     */
    private GlobalSearchUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: content of 100 chars, match at 40 of length 10, maxLength 30: padding 20 moves the
     * bounds to 30..60, so the result is "[...] " plus 30 chars plus " [...]".
     */
    public static String cutMatchedPart(String content, String searchPhrase, int maxLength) {
        // Newlines become spaces so the snippet stays on one line. Matching runs on lowercased
        // copies, while the substring is cut from the original-case value.
        String value = content.replace('\n', ' ');
        String valueLowercase = value.toLowerCase();
        String searchLowercase = searchPhrase.toLowerCase();
        int vlen = valueLowercase.length();
        int slen = searchLowercase.length();
        int ixBeg = valueLowercase.indexOf(searchLowercase);
        int ixEnd = ixBeg + slen;

        // Without a match, ixBeg is -1 and the window starts as the first maxLength characters.
        // Padding then comes out as -1, which halves to 0, so the window stays at
        // 0..min(maxLength, length).
        if (ixBeg < 0) {
            // no match
            ixEnd = min(maxLength, vlen);
        }

        int padding = maxLength - (ixEnd - ixBeg); // padding to distribute on both sides

        ixBeg = max(ixBeg - padding / 2, 0);
        ixEnd = min(ixEnd + padding / 2, vlen);

        // When the left side ran into the string start, its unused padding goes to the right:
        // match at 2, length 10, maxLength 30 gives 0..22, leftover padding 8, so ixEnd grows to
        // 30.
        padding = maxLength - (ixEnd - ixBeg); // recalculate padding
        // (important if
        // ixBeg-padding < 0)

        if (ixBeg > 0) {
            // not at the start of string
            ixBeg = max(ixBeg - padding, 0);
        }
        else if (ixEnd < vlen) {
            // ie. ixBeg == 0, so we are at the start of string (but not at
            // the end)
            ixEnd = min(ixEnd + padding, vlen);
        }
        // A marker is added only on a side where text was dropped, that is, where a bound does not
        // touch the start or end of the string.
        String prefix = (ixBeg == 0) ? "" : "[...] ";
        String suffix = (ixEnd == vlen) ? "" : " [...]";
        return prefix + value.substring(ixBeg, ixEnd) + suffix;
    }
}
