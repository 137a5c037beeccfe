/*
 * Checks a submitted tag against the existing tags given at construction and records each
 * unmatched tag's name as an error code. A match needs the same name ignoring case and equal
 * active and access-control flags. getMessage then joins the codes of all field errors.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class CategoryValidator implements Validator {

    private List<TagDto> existingTags;

    public CategoryValidator(List<TagDto> allExistingCategories) {
        this.existingTags = allExistingCategories;
    }


    @Override
    public boolean supports(Class<?> aClass) {
        return TagDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        var tag = (TagDto) o;
        if (!containsGivenTag(tag)) {
            // The tag name, not a message key, becomes the error code, which is what getMessage
            // reads back; the field is always "categories".
            errors.rejectValue("categories", tag.getName());
        }
    }

    public String getMessage(Errors errors){
        StringBuilder message = new StringBuilder();
        for (FieldError error : errors.getFieldErrors()) {
            // The comma goes only between codes: codes a and b give "a,b", and no errors give an
            // empty string.
            if (message.length() > 0) {
                message.append(",");
            }

            message.append(error.getCode());
        }

        return message.toString();
    }

    private boolean containsGivenTag(TagDto tag) {
        return existingTags.stream().anyMatch(existingTag -> compareTagsWithNameCaseInsensitive(existingTag, tag));
    }

    private boolean compareTagsWithNameCaseInsensitive(TagDto existingTag, TagDto tag) {
        return existingTag.getName().equalsIgnoreCase(tag.getName())
                && existingTag.isActive() == tag.isActive()
                && existingTag.isAccessControl() == tag.isAccessControl()
                && checkIfDescriptionsAreNotEmptyAndCompareThem(existingTag, tag);
    }

    private boolean checkIfDescriptionsAreNotEmptyAndCompareThem(TagDto existingTag, TagDto tag) {
        // A null description on either side counts as a match, so only two non-null differing
        // descriptions fail.
        return existingTag.getDescription() == null || tag.getDescription() == null || existingTag.getDescription().equals(tag.getDescription());
    }
}
