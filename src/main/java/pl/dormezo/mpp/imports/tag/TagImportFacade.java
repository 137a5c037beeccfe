package pl.dormezo.mpp.imports.tag;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Abstraction to import tags.
 */
@FunctionalInterface
public interface TagImportFacade {

    /**
     * Imports tag.
     *
     * @param tag            tag to import
     * @param overrideIfExist if true - overrides existing
     * @return tag import result
     */
    TagImportResult importTag(final TagDto tag, final boolean overrideIfExist);
}
