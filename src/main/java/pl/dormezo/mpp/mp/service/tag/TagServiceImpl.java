/*
 * Implements tag management over the tag DAO and converts entities to DTOs with its own converter.
 * Names are trimmed and upper-cased before storage and lookup. Tags are never deleted: removal
 * clears the active flag and revokes rights, and add reuses an existing row of the same name. When
 * a tag's access-control flag or name changes, the matching access rights are added, renamed or
 * revoked through the rights service, partly via the helper. Remove, activate and modify change
 * the loaded entity in place inside a transaction, with no explicit save.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.converter.TagConverter;

@Service
public class TagServiceImpl implements TagService {

    private static final Logger log = LoggerFactory.getLogger(TagServiceImpl.class);

	private final TagManagementDao dao;
    private final SystemRightService rightService;
    private final TagServiceImplHelper tagServiceImplHelper;
    private final TagAccessChecker tagAccessChecker;
    private final TagConverter converter = new TagConverter();

    @Override
    @Transactional (readOnly = true)
    public List<TagDto> getAllActiveTags() {
        // Only active tags are returned, so tags deactivated by remove are left out.
        return dao.findByActiveIsTrue().stream().map(converter::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional (readOnly = true)
    public Optional<TagDto> get(int id) {
        // Unlike the name lookup, this applies no active filter and can return a deactivated tag.
        return dao.findById(id).map(converter::toDto);
    }

    @Override
    @Transactional (readOnly = true)
    public Optional<TagDto> get(String name) {
        // The name is trimmed and upper-cased to match stored names, so " urgent " looks up
        // "URGENT"; a null name throws NullPointerException.
        return dao.findByNameAndActiveIsTrueIgnoreCase(name.trim().toUpperCase()).map(converter::toDto);
    }

    @Override
    @Transactional
    public void remove(int id) {
        // An unknown id is ignored; otherwise the tag is deactivated and its access rights are
        // removed.
        dao.findById(id).ifPresent(this::disableCategory);
    }

    private void disableCategory(Tag forDelete) {
        forDelete.setActive(false);
        // Rights are keyed by the upper-cased tag name, the same key add uses.
        rightService.deleteTagAccessRights(forDelete.getName().toUpperCase());
    }

    @Override
    @Transactional
    public void add(TagDto dto) {
        String newName = dto.getName().trim();
        String nameWithUpperCase = newName.toUpperCase();
        // This lookup is not limited to active tags, so a removed tag with the same name is found
        // and revived instead of a new row being created.
        List<Tag> categoriesWithTheSameName = dao.findByNameIgnoreCase(nameWithUpperCase);

        Tag tag;
        // No match creates a new tag, and one match, active or not, is reactivated with the new
        // description. With several matches, the row is reused only if exactly one is active: one
        // active and two inactive reuse the active row, while two active or none active throw
        // DuplicateTagException.
        if (categoriesWithTheSameName.isEmpty()) {
            tag = new Tag(nameWithUpperCase, dto.getDescription());
        } else if (categoriesWithTheSameName.size() == 1) {
            tag = categoriesWithTheSameName.get(0);
            tagServiceImplHelper.setActiveAndDescription(dto, tag);
        } else {
            if (tagServiceImplHelper.isOnlyOneActive(categoriesWithTheSameName)) {
                tag = tagServiceImplHelper.getActiveCategory(categoriesWithTheSameName);
                tagServiceImplHelper.setActiveAndDescription(dto, tag);
            } else {
                throw new DuplicateTagException(String.format("Tag %s is already in the system", newName));
            }
        }

        // The flag is set on every path, so re-adding an existing tag can switch access control on
        // or off.
        tag.setAccessControl(dto.isAccessControl());
        dao.save(tag);

        // Access rights are created only when the saved tag is access-controlled.
        if (tag.isAccessControl()) {
            rightService.addTagAccessRights(nameWithUpperCase);
        }

        // Writes the generated id back into the caller's DTO, which is how saveTagsIfNecessary
        // returns persisted ids.
        dto.setId(tag.getId());
    }

    @Override
    @Transactional
    public Optional<TagDto> upperCaseTagName(String tagName) {
        // Finds the active tag by its upper-cased name. The helper then upper-cases the stored
        // name and refreshes rights and linked elements. Returns empty when no active tag matches.
        return dao.findByNameAndActiveIsTrueIgnoreCase(tagName.trim().toUpperCase())
            .map(tagServiceImplHelper::getUpperCasedTag)
            .orElse(tagServiceImplHelper.getEmptyOptional(tagName));
    }

    @Override
    @Transactional
    public boolean modify(TagDto dto) {
        Integer id = dto.getId();
        // A DTO whose id matches no tag is treated as an error rather than an empty result.
        Tag tag = dao.findById(id).orElseThrow(() -> new IllegalStateException("Missing tag with id: " + id));

        // When TagDiffUtil reports no difference, no rights or linked elements are touched and
        // false is returned.
        if (TagDiffUtil.isChanged(tag, dto)) {
            log.debug("modifying tag:{}", dto);
            tagServiceImplHelper.modifyTag(tag, dto);
            return true;
        }
        log.debug("modified tag is the same as existing one");

        return false;
    }

    @Override
    @Transactional
    public List<TagDto> saveTagsIfNecessary(List<TagDto> tags) {
        List<TagDto> persistedTags = new ArrayList<>();
        // Null or empty input returns an empty list without querying the DAO.
        if (tags != null && !tags.isEmpty()) {
            // Keys are the stored names of active tags, and incoming names are compared exactly as
            // given. For example, a required "urgent" does not match an existing "URGENT", so it
            // goes through add, which reuses that row and overwrites its description.
            Map<String, TagDto> namesToExistingTags = getActiveTagsNameToTags();

            for (TagDto nextRequired : tags) {
                String requiredName = nextRequired.getName();
                if (!namesToExistingTags.containsKey(requiredName)) {
                    TagDto newTag = tagServiceImplHelper.copyCategoryData(nextRequired);
                    // add sets newTag's id, so the returned DTO carries the persisted id.
                    add(newTag);
                    persistedTags.add(newTag);
                    log.info("During import parameters or functions tags were added: {}", newTag.getName());

                    // Registering the new name stops a repeat of the same name later in the input
                    // from being added twice.
                    namesToExistingTags.put(newTag.getName(), newTag);
                } else {
                    persistedTags.add(namesToExistingTags.get(requiredName));
                }
            }
        }

        return persistedTags;
    }

    private Map<String, TagDto> getActiveTagsNameToTags() {
        List<TagDto> allActiveTags = getAllActiveTags();
        Map<String, TagDto> pathToExistingTags = new HashMap<>();
        for (TagDto tagDto : allActiveTags) {
            pathToExistingTags.put(tagDto.getName(), tagDto);
        }
        return pathToExistingTags;
    }

    @Override
    @Transactional
    public void activate(int tagId) {
        // Unknown ids are ignored, and only the active flag changes, so rights revoked by remove
        // are not re-created here.
        dao.findById(tagId).ifPresent(c -> c.setActive(true));
    }

    @Override
    @Transactional
    public boolean isTagNotUsed(Integer id) {
        // A tag counts as unused only when no parameter, function or domain element head
        // references it. The checks short-circuit, so a later count runs only while the earlier
        // ones are zero.
        return dao.countParametersInHead(id) == 0L &&
            dao.countFunctionsInHead(id) == 0L &&
            dao.countDomainElementsInHead(id) == 0L;
    }

    @Override
    public Optional<TagDto> findDefaultTagForProfile(String profileCode) {
        // No permission check is made here, unlike the two filter variants.
        return findTagBy(profileCode);
    }

    @Override
    public Optional<TagDto> findDefaultTagToFilterParameters(String profileCode) {
        // Empty is returned both when filtering is not permitted and when the profile has no
        // default tag, so callers cannot tell the two cases apart.
        if (!tagAccessChecker.canFilterParametersByTagInProfile(profileCode)) {
            return Optional.empty();
        }
        return findTagBy(profileCode);
    }

    private Optional<TagDto> findTagBy(String profileCode) {
        return dao.findDefaultTagAssociatedWithProfile(profileCode).map(converter::toDto);
    }

    @Override
    public Optional<TagDto> findDefaultTagToFilterFunctions(String profileCode) {
        if (!tagAccessChecker.canFilterFunctionsByTagInProfile(profileCode)) {
            return Optional.empty();
        }
        return findTagBy(profileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TagDto> getAllActiveTags(Predicate<TagDto> predicate) {
        // The predicate runs on converted DTOs, after the DAO query has already limited the
        // results to active tags.
        return dao.findByActiveIsTrue()
            .stream()
            .map(converter::toDto)
            .filter(predicate)
            .collect(Collectors.toList());
    }

    public TagServiceImpl(TagManagementDao dao,
        SystemRightService rightService,
        TagServiceImplHelper tagServiceImplHelper, TagAccessChecker tagAccessChecker) {
        this.dao = dao;
        this.rightService = rightService;
        this.tagServiceImplHelper = tagServiceImplHelper;
        this.tagAccessChecker = tagAccessChecker;
    }

}
