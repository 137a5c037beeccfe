/*
 * Creates or updates a single tag, using its name to look for an existing one through TagService,
 * and reports the outcome as a TagImportResult. If a tag with that name exists, the override flag
 * decides between modifying it and skipping it. Otherwise the tag is added as new. Any exception
 * thrown inside importTag is logged and returned as an ERROR result instead of propagating.
 */
package pl.dormezo.mpp.imports.tag;

import pl.dormezo.mpp.utils.Messages;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagService;

/**
 * Tag import impl.
 */
@Slf4j
@Service
@AllArgsConstructor
public class TagImportFacadeImpl implements TagImportFacade {

    private final TagService tagService;

    @Override
    public TagImportResult importTag(final TagDto tag, final boolean overrideIfExists) {
        log.debug("importing tag:{}", tag);

        try {

            // The name is the only lookup key, so a stored tag with the same name counts as
            // existing whatever its other fields are.
            final Optional<TagDto> existingTag = tagService.get(tag.getName());

            // orElseGet runs importNewTag only when the lookup found nothing, so a tag is never
            // both updated and created.
            return existingTag.map(e -> updateTag(tag, e, overrideIfExists))
                    .orElseGet(() -> importNewTag(tag));

        } catch (final Exception e) {
            // Failures from lookup, modify or add all end up here, and the result carries the tag
            // name and the exception message.
            log.error("", e);
            return TagImportResult.builder()
                    .importStatus(GeneralImportStatus.ERROR)
                    .categoryCode(tag.getName())
                    .message(e.getMessage())
                    .build();
        }
    }

    private TagImportResult updateTag(final TagDto tagDto, final TagDto existingTagDto, final boolean overrideIfExists) {

        final String tagDtoName = tagDto.getName();
        if (overrideIfExists) {
            log.debug("tag:{} already exists, updating instead", tagDto);
            // The boolean from modify decides the outcome: true gives OK with UPDATED, and false
            // gives SKIP with the unchanged-tag message.
            boolean updated = updateTag(tagDto, existingTagDto.getId());
            if (updated) {
                log.debug("tag:{} updated", tagDtoName);

                return TagImportResult.builder()
                        .importStatus(GeneralImportStatus.OK)
                        .action(TagImportResult.Action.UPDATED)
                        .categoryCode(tagDtoName)
                        .build();

            } else {
                log.debug("tag:{} is not changed against existing one", tagDtoName);
                return TagImportResult.builder()
                        .importStatus(GeneralImportStatus.SKIP)
                        .action(TagImportResult.Action.SKIPPED)
                        .message(Messages.message("import.tag.result.skip", tagDtoName))
                        .categoryCode(tagDtoName)
                        .build();
            }
        } else {
            log.debug("tag:{} exists and updating is forbidden", tagDtoName);

            // When overriding is off, the existing tag is left untouched and a SKIP result with
            // the update-forbidden message is returned.
            return TagImportResult.builder()
                    .importStatus(GeneralImportStatus.SKIP)
                    .action(TagImportResult.Action.SKIPPED)
                    .categoryCode(tagDtoName)
                    .message(Messages.message("import.category.exists.update.forbidden", tagDtoName))
                    .build();
        }
    }

    private boolean updateTag(final TagDto category, final int existingCategoryId) {
        // The caller's DTO is given the stored tag's id before modify, so the update targets the
        // existing record.
        category.setId(existingCategoryId);
        return tagService.modify(category);
    }

    private TagImportResult importNewTag(final TagDto tag) {
        log.debug("importing tag:{}", tag);

        // add returns nothing to check, so any call that does not throw is reported as CREATED.
        saveCategory(tag);
        log.debug("tag:{} imported", tag.getName());

        return TagImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TagImportResult.Action.CREATED)
                .categoryCode(tag.getName())
                .build();
    }

    private void saveCategory(final TagDto category) {
        tagService.add(category);
    }
}
