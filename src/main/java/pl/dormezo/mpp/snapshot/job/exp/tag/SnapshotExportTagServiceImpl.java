/*
 * Writes every active tag as a TOML file under a tag directory in the given root and returns that
 * directory, or returns null when there are no active tags. Tags are split by their access-control
 * flag into an access group and a basic group. Each group that is not empty gets its own
 * subdirectory, from the SnapshotPath constants, and the access group is written first. Each file
 * is named after the tag and holds only its description. An IOException is logged and rethrown as
 * ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.tag;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;

@Service
public class SnapshotExportTagServiceImpl implements SnapshotExportTagService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportTagServiceImpl.class);

    /**
     * A tag named "vip" is written to the file "vip.tag".
     */
    private static final String TAG_FILE_FORMAT = "%s.tag";
    private static final String TAG_DESCRIPTION_FIELD = "description";

    private final TagService categoryService;

    /**
     * Serialises plain Maps through the TOML parser. Built in the constructor and shared by every
     * write.
     */
    private SnapshotModelConverter<Map> fileConverter;

    @Autowired
    public SnapshotExportTagServiceImpl(TagService categoryService) {
        this.categoryService = categoryService;
        fileConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);
    }

    @Override
    @Transactional
    public Path process(Path rootPath) {
        List<TagDto> categories = categoryService.getAllActiveTags();
        if (CollectionUtils.isEmpty(categories)) {
            // With no active tags, no tag directory is created and null tells the caller nothing
            // was exported.
            return null;
        }

        Multimap<SnapshotPath, TagDto> groupedCategories = groupByType(categories);

        try {
            Path categoriesPath = PathUtils.createPath(rootPath, SnapshotElement.TAG.getRootDirectory());
            // ArrayListMultimap.get returns an empty collection for a missing key, so a group with
            // no tags is skipped without error.
            processCategories(groupedCategories.get(SnapshotPath.TAG_ACCESS), SnapshotPath.TAG_ACCESS.getPath(), categoriesPath);
            processCategories(groupedCategories.get(SnapshotPath.TAG_BASIC), SnapshotPath.TAG_BASIC.getPath(), categoriesPath);
            return categoriesPath;
        } catch (IOException e) {
            log.error("Error exporting tag snapshot", e);
            throw new ExportSnapshotException("Error exporting tag snapshot", e);
        }
    }

    private Multimap<SnapshotPath, TagDto> groupByType(Collection<TagDto> categories) {
        // ArrayListMultimap keeps the insertion order within each key, so files are written in the
        // order TagService returned the tags.
        Multimap<SnapshotPath, TagDto> result = ArrayListMultimap.create();
        for (TagDto category : categories) {
            // Each tag goes to exactly one group, and the access-control flag alone decides which.
            if (category.isAccessControl()) {
                result.put(SnapshotPath.TAG_ACCESS, category);
            } else {
                result.put(SnapshotPath.TAG_BASIC, category);
            }
        }

        return result;
    }

    private void processCategories(Collection<TagDto> categories, String type, Path path) throws IOException {
        if (CollectionUtils.isEmpty(categories)) {
            return;
        }

        // The subdirectory is created only after the empty check, so an empty group leaves no
        // directory behind.
        Path categoryTypePath = PathUtils.createPath(path, type);
        for (TagDto category : categories) {
            processCategory(category, categoryTypePath);
        }
    }

    private void processCategory(TagDto category, Path path) throws IOException {
        String categoryFile = String.format(TAG_FILE_FORMAT, category.getName());
        Path categoryPath = path.resolve(categoryFile);
        // The map has a single "description" entry, so the tag name is stored only in the file
        // name.
        fileConverter.write(categoryPath, Collections.singletonMap(TAG_DESCRIPTION_FIELD, category.getDescription()));
    }
}
