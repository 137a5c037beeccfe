/*
 * Builds the tag predicate used for users without the full-write right, deciding per tag from the
 * user's write-right names. A tag passes either by the general PAR_W right (for tags without
 * access control) or by a category-specific right (for access-controlled tags).
 */
package pl.dormezo.mpp.ui.mp.parametrization.rights;

import java.util.Set;
import java.util.function.Predicate;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

class ParametrizationRightsPredicateUtils {

    private ParametrizationRightsPredicateUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * A null rights set gives a predicate that rejects every tag.
     */
    static Predicate<TagDto> filterCategoriesByUserRights(Set<String> rights) {
        if (rights == null) {
            return category -> false;
        } else {
            return category -> hasRightToBasicCategories(rights, category) || hasRightToSpecificAccessCategories(rights, category);
        }
    }

    private static boolean hasRightToBasicCategories(Set<String> rights, TagDto categoryDto) {
        return rights.contains(SystemRights.PAR_W.name()) && !categoryDto.isAccessControl();
    }

    private static boolean hasRightToSpecificAccessCategories(Set<String> rights, TagDto categoryDto) {
        // Example: an access-controlled tag named price passes only if the set holds the string
        // PAR_W_CAT_PRICE, because the enum name is joined with the upper-cased tag name.
        return categoryDto.isAccessControl() &&
                rights.contains(SystemRights.PAR_W_CAT_.name() + categoryDto.getName().toUpperCase());
    }

}
