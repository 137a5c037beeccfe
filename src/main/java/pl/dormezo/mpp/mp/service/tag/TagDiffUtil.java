/*
 * Decides whether an edited TagDto differs from the stored Tag by comparing its name, description,
 * access-control flag and active flag.
 */
package pl.dormezo.mpp.mp.service.tag;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

class TagDiffUtil {

    /**
     * Throwing blocks instantiation, even through reflection.
     */
    private TagDiffUtil() {
        throw new UnsupportedOperationException();
    }

    static boolean isChanged(@NotNull Tag existingTag, @NotNull TagDto changedTag) {
        return !equals(existingTag, changedTag);
    }

    private static boolean equals(@NotNull Tag existingTag, @NotNull TagDto changedTag) {
        return
                areEqualNames(existingTag, changedTag) &&
                        StringUtils.equals(existingTag.getDescription(), changedTag.getDescription()) &&
                        changedTag.isAccessControl() == existingTag.isAccessControl() &&
                        changedTag.isActive() == existingTag.isActive();
    }

    /**
     * The DTO name is trimmed and upper-cased, but the stored name is used as is, so " fin "
     * matches FIN but not fin. A blank DTO name always counts as a change.
     */
    private static boolean areEqualNames(Tag existingTag, TagDto changedTag) {
        return !StringUtils.isBlank(changedTag.getName()) &&
                StringUtils.equals(getUpperCasedName(changedTag), existingTag.getName());
    }

    private static String getUpperCasedName(TagDto changedTag) {
        return changedTag.getName().trim().toUpperCase();
    }

}
