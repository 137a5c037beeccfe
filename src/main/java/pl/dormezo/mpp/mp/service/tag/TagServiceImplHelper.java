/*
 * Carries out the entity-level steps behind TagServiceImpl: reactivating a matched tag on add,
 * picking the single active tag among duplicates, preparing import data and applying
 * modifications. Both modifyTag and getUpperCasedTag end in
 * upperCaseTagNameAndUpdateLinkedElements. That step upper-cases the name, reconciles access
 * rights from the old and new access-control state, and has ParametrizationTagUpdater refresh
 * elements linked to the tag id.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.converter.TagConverter;

@Component
class TagServiceImplHelper {

    private static final Logger log = LoggerFactory.getLogger(TagServiceImplHelper.class);

    private final SystemRightService rightService;
    private final ParametrizationTagUpdater parametrizationTagUpdater;

    private TagConverter converter = new TagConverter();

    void setActiveAndDescription(TagDto dto, Tag tag) {
        tag.setActive(true);
        tag.setDescription(dto.getDescription());
    }

    boolean isOnlyOneActive(List<Tag> categoriesWithTheSameName) {
        // Exactly one active entry is required: states active, inactive, inactive give true, while
        // two active entries give false.
        return categoriesWithTheSameName.stream().filter(Tag::isActive).count() == 1L;
    }

    Tag getActiveCategory(List<Tag> categoriesWithTheSameName) {
        // Callers check isOnlyOneActive first, so this exception fires only when that precondition
        // is skipped.
        return categoriesWithTheSameName.stream().filter(Tag::isActive).findFirst()
            .orElseThrow(() -> new IllegalStateException("There must be one active tag"));
    }

    Optional<TagDto> getUpperCasedTag(Tag tag) {
        log.debug("Start upperCasing tag: {}", tag);
        // The tag's current name and flag are passed as the previous state. An access-controlled
        // "Urgent" therefore has its rights renamed from "Urgent" to "URGENT".
        Tag updatedTag = upperCaseTagNameAndUpdateLinkedElements(tag, tag.getName(), tag.isAccessControl());
        log.debug("End upperCasing tag: {}", updatedTag);
        return Optional.ofNullable(converter.toDto(updatedTag));
    }

    Optional<TagDto> getEmptyOptional(String tagName) {
        log.debug("Missing tag with name: {}", tagName);
        return Optional.empty();
    }

    /**
     * Four cases come from the old and new flags: on to on renames rights, off to on adds them, on
     * to off deletes them under the previous name, and off to off leaves rights alone. Linked
     * elements are refreshed in every case.
     */
    private Tag upperCaseTagNameAndUpdateLinkedElements(Tag tag, String previousTagNameWithUpperCase,
        boolean wasAccessControl) {
        tag.upperCaseName();
        if (tag.isAccessControl()) {
            String newTagNameWithUpperCase = tag.getName();
            if (wasAccessControl) {
                rightService.changeTagAccessRights(previousTagNameWithUpperCase, newTagNameWithUpperCase);
            } else {
                rightService.addTagAccessRights(newTagNameWithUpperCase);
            }
        } else if (wasAccessControl) {
            rightService.deleteTagAccessRights(previousTagNameWithUpperCase);
        }
        parametrizationTagUpdater.update(tag.getId());
        return tag;
    }

    void modifyTag(Tag tag, TagDto dto) {
        // The old name and flag are captured before the DTO values overwrite them, because rights
        // must be moved away from the old name.
        boolean wasAccessControl = tag.isAccessControl();
        String previousName = tag.getName();

        tag.setDescription(dto.getDescription());
        tag.setAccessControl(dto.isAccessControl());
        // The new name is stored as given and is upper-cased right after, in the shared update
        // step.
        tag.setName(dto.getName());

        upperCaseTagNameAndUpdateLinkedElements(tag, previousName, wasAccessControl);
    }

    TagDto copyCategoryData(TagDto nextRequired) {
        TagDto newCategory = new TagDto();
        newCategory.setName(nextRequired.getName());
        // A blank description falls back to the name, so name "urgent" with description " " gets
        // the description "urgent".
        if (StringUtils.isNotBlank(nextRequired.getDescription())) {
            newCategory.setDescription(nextRequired.getDescription());
        } else {
            newCategory.setDescription(nextRequired.getName());
        }
        return newCategory;
    }

    public TagServiceImplHelper(SystemRightService rightService,
        ParametrizationTagUpdater parametrizationTagUpdater) {
        this.rightService = rightService;
        this.parametrizationTagUpdater = parametrizationTagUpdater;
    }
}
