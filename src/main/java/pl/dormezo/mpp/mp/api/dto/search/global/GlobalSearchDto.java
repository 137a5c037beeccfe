/*
 * Describes a global search request: the phrase, a like-search flag and a configuration for each
 * checked category. The protected constructor copies every field from a Builder, and build runs
 * validate before calling it, so a null phrase or category map never reaches an instance built
 * that way. Builder's self-referencing type parameter lets subclass builders keep their own type
 * through inherited setters, as HistoricGlobalSearchDto's builder does.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

@Getter
@ToString
@EqualsAndHashCode
public class GlobalSearchDto {
    private String searchPhrase;
    private boolean likeSearch;
    /**
     * Categories absent from this map give an empty element collection in getCheckedElements.
     */
    private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;


    protected GlobalSearchDto(Builder<?> builder) {
        this.searchPhrase = builder.searchPhrase;
        this.likeSearch = builder.likeSearch;
        this.checkedCategoryToConfigurationMapping = builder.checkedCategoryToConfigurationMapping;
    }


    public Collection<GlobalSearchElement> getCheckedElements(GlobalSearchCategory category) {
        // Unmapped category returns an empty list; a key mapped to a null configuration would
        // throw NullPointerException here.
        return checkedCategoryToConfigurationMapping.containsKey(category) ? checkedCategoryToConfigurationMapping.get(category).getSearchElements() : Collections.emptyList();
    }

    /**
     * Setters return (T) this, an unchecked cast that holds only when a subclass names itself as
     * T, as in HistoricBuilder extends Builder<HistoricBuilder>.
     */
    public static class Builder<T extends Builder<T>> {
        private String searchPhrase;
        private boolean likeSearch;
        private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;

        public Builder() {
        }

        public T searchPhrase(String searchPhrase) {
            this.searchPhrase = searchPhrase;
            return (T) this;
        }

        public T likeSearch(boolean likeSearch) {
            this.likeSearch = likeSearch;
            return (T) this;
        }

        public T categoriesConfiguration(Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping) {
            this.checkedCategoryToConfigurationMapping = checkedCategoryToConfigurationMapping;
            return (T) this;
        }

        public GlobalSearchDto build() {
            validate();
            return new GlobalSearchDto(this);
        }

        /**
         * Overridable so subclass builders can add checks; likeSearch needs none because an unset
         * boolean is false.
         */
        protected void validate() {
            if (searchPhrase == null) {
                throw new IllegalStateException("search phrase cannot be null");
            }

            if (checkedCategoryToConfigurationMapping == null) {
                throw new IllegalStateException("mapped with checked tags and its configuration cannot be null");
            }
        }

        /**
         * Reads the phrase from the builder before build is called.
         */
        public String getSearchPhrase() {
            return searchPhrase;
        }
    }
}
