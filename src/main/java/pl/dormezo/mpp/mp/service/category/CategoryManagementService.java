/*
 * Declares tag operations for parameters and functions: lookup of a single tag, add, modify,
 * remove and activate, bulk creation of missing tags, and queries by element ids or by work
 * session. decodeIdToCodeAndRegion returns a map of the same shape as the regionVersions argument
 * taken by changeCategories and decodeCategoriesStat.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Tags (formerly categories) of parameters and functions: lookup, changes and mass assignment.
 */
public interface CategoryManagementService {

    List<TagDto> getAllActiveCategories();

    TagDto getById(int id);

    /**
     * Exact-name lookup; the next method is its case-insensitive variant.
     */
    TagDto getByName(String name);

    TagDto getByNameIgnoreCase(String name);

    void remove(int id);

    void add(TagDto dto);

    void modify(TagDto dto);

    /**
     * Takes the required tags and returns a list of tags.
     */
    List<TagDto> createCategoriesIfNecessary(List<TagDto> requiredCategories);

    List<Integer> getAllActiveCategoryIds();

    void activate(int categoryId);

    boolean isCategoryNotUsed(Integer id);

    List<TagDto> findCategoriesByParametersIds(List<Integer> ids);

    List<TagDto> findCategoriesByFunctionsIds(List<Integer> ids);

    List<TagDto> findParametersCategoriesBySession(int sid);

    List<TagDto> findFunctionCategoriesBySession(int sid);

    Map<String, List<String>> decodeIdToCodeAndRegion(MpElementType objectInstance, List<Integer> selectedIds);

    /**
     * The add and remove sets are applied to the selected element ids, and progress goes to the
     * listener.
     */
    void changeCategories(MpElementType objectInstance, List<Integer> selectedIds, Set<TagDto> add, Set<TagDto> remove,
            Map<String, List<String>> regionVersions, ProcessProgressListener listener);

    CategoriesManagerDto decodeCategoriesStat(MpElementType objectInstance, List<Integer> selectedIds,
            Map<String, List<String>> regionVersions);

    /**
     * Filters the active tags with the caller's predicate.
     */
    List<TagDto> getActiveCategories(Predicate<TagDto> predicate);
}
