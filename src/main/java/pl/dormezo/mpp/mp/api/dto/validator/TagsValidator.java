/*
 * Spring Validator that accepts a TagDto only if it matches a tag from the list given at
 * construction. A match needs names equal ignoring case, equal active and access-control flags,
 * and equal descriptions unless either is blank. A non-matching tag is rejected on the categories
 * field with its name as the error code. getMessage joins all such codes with commas and keeps
 * duplicates.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class TagsValidator implements Validator {

    /**
     * Stores the given list reference, which every validate call streams, so it must be non-null.
     */
    private List<TagDto> existingTags;

    public TagsValidator(List<TagDto> allExistingTags) {
        this.existingTags = allExistingTags;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return TagDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        TagDto tag = (TagDto) o;
        if (!containsGivenTag(tag)) {
            errors.rejectValue("categories", tag.getName());
        }
    }

    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();
        for (FieldError error : errors.getFieldErrors()) {
            if (message.length() > 0) {
                message.append(",");
            }

            message.append(error.getCode());
        }

        return message.toString();
    }

    private boolean containsGivenTag(TagDto tag) {
        return existingTags.stream()
                .anyMatch(existingTag -> compareTagsWithNameCaseInsensitive(existingTag, tag));
    }

    private boolean compareTagsWithNameCaseInsensitive(TagDto existingTag, TagDto tag) {
        return existingTag.getName().equalsIgnoreCase(tag.getName())
                && existingTag.isActive() == tag.isActive()
                && existingTag.isAccessControl() == tag.isAccessControl()
                && checkIfDescriptionsAreNotEmptyAndCompareThem(existingTag, tag);
    }

    /**
     * Descriptions decide the match only when both are non-blank. For example, an existing tag
     * without a description matches any incoming description.
     */
    private boolean checkIfDescriptionsAreNotEmptyAndCompareThem(TagDto existingTag, TagDto tag) {
        return StringUtils.isBlank(existingTag.getDescription())
                || StringUtils.isBlank(tag.getDescription())
                || existingTag.getDescription().equals(tag.getDescription());
    }
}
