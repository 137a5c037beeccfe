/*
 * Declares the tag operations used elsewhere: lookups of active tags by id, name or predicate,
 * adding, modifying, deactivating and reactivating tags, bulk saving of missing tags during
 * import, and lookups of a profile's default tag, some gated by a filtering permission.
 */
package pl.dormezo.mpp.mp.service.tag;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public interface TagService {

    List<TagDto> getAllActiveTags();
    List<TagDto> getAllActiveTags(Predicate<TagDto> tagDtoPredicate);

    Optional<TagDto> get(int id);

    Optional<TagDto> get(String name);

    void remove(int id);

    void add(TagDto tagDto);

    List<TagDto> saveTagsIfNecessary(List<TagDto> tags);

    boolean modify(TagDto categoryDto);

    Optional<TagDto> upperCaseTagName(@NotNull String tagName);

    void activate(int tagId);

    boolean isTagNotUsed(Integer id);

    Optional<TagDto> findDefaultTagForProfile(@NotNull String profileCode);

    Optional<TagDto> findDefaultTagToFilterParameters(@NotNull String profileCode);

    Optional<TagDto> findDefaultTagToFilterFunctions(@NotNull String profileCode);
}
