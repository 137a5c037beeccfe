/*
 * Collects what one global search needs: the values to look for, three flags, a
 * CategoryConfiguration per category to search, and optional extra filters per category. A
 * category takes part exactly when it has an entry in the category map; the element and
 * additional-setting add methods create an empty CategoryConfiguration on first use, so calling
 * either includes the category. Extra filters sit in a separate map and never include a category
 * on their own.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.hyperon.common.utils.configuration.BasicConfigurationContainer;

@ToString
public class GlobalSearchConfiguration {

    @Getter
    private Set<String> searchValues;
    @Getter
    @Setter
    private boolean likeSearch;
    @Getter
    @Setter
    private boolean breakOnFirstMatch;
    @Getter
    @Setter
    private boolean considerAllPossiblePerspectives;
    private Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping;
    private Map<GlobalSearchCategory, BasicConfigurationContainer<GlobalSearchCategory>> extraFilters;


    public GlobalSearchConfiguration(String searchValue) {
        // Wraps the single value in a Guava immutable set, which rejects a null value with
        // NullPointerException.
        searchValues = ImmutableSet.of(searchValue);
        categoryToConfigurationMapping = new EnumMap<>(GlobalSearchCategory.class);
        extraFilters = new EnumMap<>(GlobalSearchCategory.class);
    }

    public GlobalSearchConfiguration(Set<String> searchValues) {
        // The set is stored without copying, so the caller's later changes to it are visible here.
        this.searchValues = searchValues;
        categoryToConfigurationMapping = new EnumMap<>(GlobalSearchCategory.class);
        extraFilters = new EnumMap<>(GlobalSearchCategory.class);
    }

    /**
     * Replaces any existing configuration for the category, dropping elements and settings added
     * before.
     */
    public void addCategoryConfiguration(GlobalSearchCategory category, CategoryConfiguration configuration) {
        categoryToConfigurationMapping.put(category, configuration);
    }

    public void addExtraFilterToConfiguration(GlobalSearchCategory category, BasicConfigurationContainer<GlobalSearchCategory> filters) {
        extraFilters.put(category, filters);
    }

    public void addSearchElements(GlobalSearchCategory category, Collection<GlobalSearchElement> searchElements) {
        for (GlobalSearchElement searchElement : searchElements) {
            addSearchElement(category, searchElement);
        }
    }

    public void addSearchElement(GlobalSearchCategory category, GlobalSearchElement element) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        categoryToConfigurationMapping.get(category).addSearchElement(element);
    }

    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> keyToInfoMapping) {
        // Done here as well as in the per-key overload so that an empty map still includes the
        // category in the search.
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        for (Map.Entry<CategoryConfiguration.AdditionalConfigKey, Object> entry : keyToInfoMapping.entrySet()) {
            addAdditionalConfig(category, element, entry.getKey(), entry.getValue());
        }
    }

    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, CategoryConfiguration.AdditionalConfigKey key, Object info) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        categoryToConfigurationMapping.get(category).addAdditionalConfig(element, key, info);
    }

    /**
     * True after addCategoryConfiguration, addSearchElement, either addAdditionalConfig overload,
     * or addSearchElements with at least one element; an empty collection adds nothing.
     */
    public boolean isIncludedInSearch(GlobalSearchCategory category) {
        return categoryToConfigurationMapping.containsKey(category);
    }

    /**
     * Null for a category not included in the search.
     */
    public CategoryConfiguration getCategoryConfiguration(GlobalSearchCategory category) {
        return categoryToConfigurationMapping.get(category);
    }

    /**
     * Null when no filters were added for the category; a second add for the same category
     * replaces the earlier container.
     */
    public BasicConfigurationContainer<GlobalSearchCategory> getExtraFilters(GlobalSearchCategory category) {
        return extraFilters.get(category);
    }


}
