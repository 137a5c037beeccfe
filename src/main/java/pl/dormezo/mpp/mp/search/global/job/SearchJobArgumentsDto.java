package pl.dormezo.mpp.mp.search.global.job;

import java.util.Set;

import lombok.Value;
import pl.dormezo.hyperon.common.utils.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

/**
 * This value type class contains arguments required to be passed to specific instance of {@link GlobalSearchJob}.
 */
@Value
public class SearchJobArgumentsDto {

    int globalSearchJobId;
    CategoryConfiguration categoryConfiguration;
    boolean likeSearch;
    boolean stopOnFirstMatch;
    boolean considerAllPossiblePerspectives;
    Set<String> searchValues;
    /**
     * May be null, in which case ParameterSearchJob searches all parameters unfiltered.
     */
    BasicConfigurationContainer<GlobalSearchCategory> extraFilters;
}
