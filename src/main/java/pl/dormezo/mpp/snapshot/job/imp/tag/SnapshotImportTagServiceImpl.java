/*
 * Imports one tag from a snapshot file. The part of the file name before the ".tag" suffix becomes
 * the tag name. The file content is turned into a TagModel by a converter that uses a TOML parser.
 * The model is then copied into a TagDto and handed to the tag import facade, with override mode
 * taken from the element configuration. A file name without the suffix gives an ERROR result
 * instead of an exception, and the public entry point runs inside a transaction.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.tag.TagImportFacade;
import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.model.TagModel;

@Slf4j
@Service
public class SnapshotImportTagServiceImpl implements SnapshotImportTagService {

    /**
     * With matches() the whole file name must fit, and group 1 is everything before the last
     * ".tag", so "news.tag" gives "news", "a.tag.tag" gives "a.tag", and "news.tags" does not
     * match.
     */
    private static final Pattern TAG_FILE_PATTERN = Pattern.compile("(.*)(\\.tag)");

    private final TagImportFacade tagImportFacade;

    private final SnapshotModelConverter<TagModel> converter;

    @Autowired
    SnapshotImportTagServiceImpl(TagImportFacade tagImportFacade) {
        this.tagImportFacade = tagImportFacade;
        // The converter is built here rather than injected, so every instance parses with a fresh
        // SnapshotTomlFileParser for TagModel.
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), TagModel.class);
    }

    @Override
    @Transactional
    public TagImportResult importTag(Path path, boolean accessControl, ElementConfiguration configuration) throws IOException {
        TagModel tag = convertToTagModel(path);
        return importTag(accessControl, configuration, tag);
    }

    private TagImportResult importTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        if (tag != null) {
            log.debug("adding tag:{} access control:{}", tag, accessControl);
            return saveTag(accessControl, configuration, tag);
        }
        // Reached only when the file name did not match the pattern.
        return TagImportResult.builder()
            .importStatus(GeneralImportStatus.ERROR)
            .message(Messages.message("snapshot.import.tag.fileName.notValid"))
            .build();
    }

    private TagImportResult saveTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        TagDto category = new TagDto();
        category.setName(tag.getName());
        // Access control comes from the caller's flag, not from the file, and every imported tag
        // is marked active.
        category.setAccessControl(accessControl);
        category.setDescription(tag.getDescription());
        category.setActive(true);
        return tagImportFacade.importTag(category, FilterUtils.isOverrideImport(configuration));
    }

    private TagModel convertToTagModel(Path file) throws IOException {
        Matcher matcher = TAG_FILE_PATTERN.matcher(file.getFileName().toString());
        if (matcher.matches()) {
            String tagName = matcher.group(1);
            // The converter gets a callback that sets the name taken from the file name on the
            // model it creates.
            return converter.createModel(file, model -> model.setName(tagName));
        }
        return null;
    }
}
