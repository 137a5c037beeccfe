/*
 * Records a finished global search: the request fields inherited from GlobalSearchDto plus a job
 * status per category, the result entries and the search date. HistoricBuilder gathers these,
 * taking job statuses either as a whole map or one category at a time, and its build runs the
 * parent's null checks and then its own before constructing. toString is written by hand so it
 * prints the entry count instead of every entry.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

@Getter
@EqualsAndHashCode(callSuper = true)
public class HistoricGlobalSearchDto extends GlobalSearchDto {
    private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
    private Collection<GlobalSearchEntryDto> entries;
    private Date searchDate;

    protected HistoricGlobalSearchDto(HistoricBuilder builder) {
        super(builder);
        this.categoryToJobStatusMapping = builder.categoryToJobStatusMapping;
        this.entries = builder.entries;
        this.searchDate = builder.searchDate;
    }

    @Override
    public String toString() {
        return "GlobalSearchHistoricDto{" +
                "searchPhrase='" + super.getSearchPhrase() + '\'' +
                ", likeSearch=" + super.isLikeSearch() +
                ", checkedCategoryToConfigurationMapping=" + super.getCheckedCategoryToConfigurationMapping() +
                ", categoryToJobStatusMapping=" + categoryToJobStatusMapping +
                ", entries=" + (entries != null ? entries.size() : 0) +
                ", searchDate=" + searchDate +
                '}';
    }

    /**
     * Binding T to itself makes inherited searchPhrase, likeSearch and categoriesConfiguration
     * return HistoricBuilder, so they chain into jobStatuses, entries and searchDate.
     */
    public static class HistoricBuilder extends GlobalSearchDto.Builder<HistoricBuilder> {

        private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
        private Collection<GlobalSearchEntryDto> entries;
        private Date searchDate;

        public HistoricBuilder() {
            super();
        }

        public HistoricBuilder jobStatuses(Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
            this.categoryToJobStatusMapping = categoryToJobStatusMapping;
            return this;
        }

        public HistoricBuilder jobStatus(GlobalSearchCategory category, JobStatusDto jobStatusDto) {
            // Creates an EnumMap on first use; after a jobStatuses call, puts go into that
            // caller's map, and a later jobStatuses call replaces everything added here.
            if (categoryToJobStatusMapping == null) {
                categoryToJobStatusMapping = new EnumMap<>(GlobalSearchCategory.class);
            }
            categoryToJobStatusMapping.put(category, jobStatusDto);
            return this;
        }

        public HistoricBuilder entries(Collection<GlobalSearchEntryDto> entries) {
            this.entries = entries;
            return this;
        }

        public HistoricBuilder searchDate(Date date) {
            this.searchDate = date;
            return this;
        }

        @Override
        public HistoricGlobalSearchDto build() {
            validate();
            return new HistoricGlobalSearchDto(this);
        }

        @Override
        public void validate() {
            super.validate();

            if (categoryToJobStatusMapping == null) {
                throw new IllegalStateException("map with tags and its job statuses cannot be null!");
            }

            if (entries == null) {
                throw new IllegalStateException("entries collection cannot be null!");
            }

            if (searchDate == null) {
                throw new IllegalStateException("search date cannot be null!");
            }
        }
    }
}
