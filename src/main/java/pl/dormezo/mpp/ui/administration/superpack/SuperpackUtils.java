/*
 * Static helpers that pull a profile code out of a filter string. The text from the profile code
 * key onward is cut at the multiload region key or the first closing brace; the result is kept
 * only if it is a known profile. When no end is found, the current profile code is used instead.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.superpack.PackStepXMLUtils;

class SuperpackUtils {
    private static final String LAST_BRACKET_CHAR = "}";
    /**
     * Fixed offset, within the substring that starts at the profile code key, where the parsed
     * code begins.
     */
    private static final int INDEX_AFTER_EQUALS_CHAR = 12;


    private SuperpackUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets profile code from filter.
     *
     * @param filter             the filter
     * @param allProfiles        the all profiles
     * @param currentProfileCode the current profile code
     * @return the profile code from filter
     */
    static Optional<String> getProfileCodeFromFilter(String filter, List<String> allProfiles, String currentProfileCode) {
        // Without the key the result is empty; otherwise parsing starts at the key's first
        // occurrence.
        if (StringUtils.contains(filter, PackStepXMLUtils.getProfileCodeKey())) {
            int profileCodeIndex = filter.indexOf(PackStepXMLUtils.getProfileCodeKey());
            return getProfileCodeFromGivenFilter(filter.substring(profileCodeIndex), allProfiles, currentProfileCode);
        }
        return Optional.empty();
    }

    private static Optional<String> getProfileCodeFromGivenFilter(String filter, List<String> allProfiles, String currentProfileCode) {
        // A blank filter or an empty profile list gives an empty result.
        if (areNotBlank(filter, allProfiles)) {
            int indexWithoutLastBracket = getIndexWithoutLastBracket(filter);
            if (indexWithoutLastBracket > 0) {
                // For example, if the end index is 20, the code is characters 12 to 19 of the
                // substring. A code missing from allProfiles gives an empty result.
                String parsedProfileCode = filter.substring(INDEX_AFTER_EQUALS_CHAR, indexWithoutLastBracket);
                return allProfiles.contains(parsedProfileCode) ? Optional.of(parsedProfileCode) : Optional.empty();
            }
            // When no end marker was found, the current profile code is returned, or empty if it
            // is null.
            return Optional.ofNullable(currentProfileCode);
        }
        return Optional.empty();
    }

    private static int getIndexWithoutLastBracket(String filter) {
        // A missing region key gives -1 - 1 = -2, which falls through to the first "}". If that is
        // also missing, the result is -1.
        int indexWithoutLastBracket = filter.indexOf(PackStepXMLUtils.getMultiloadRegionKey()) - 1;
        return indexWithoutLastBracket > 0 ? indexWithoutLastBracket : filter.indexOf(LAST_BRACKET_CHAR);
    }

    private static boolean areNotBlank(String profileFilter, List<String> allProfiles) {
        return StringUtils.isNotBlank(profileFilter) && CollectionUtils.isNotEmpty(allProfiles);
    }
}
