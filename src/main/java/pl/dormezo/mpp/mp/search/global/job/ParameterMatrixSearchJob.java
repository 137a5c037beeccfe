/*
 * Searches the cells of one parameter's matrix for each search value, but only when the job's
 * category configuration enables the matrix-cell element. The parameter code, work session id and
 * search mode are read from additional config attached to that element. A missing mode aborts the
 * job with an IllegalArgumentException. For each value the facade returns candidate parameter
 * entries, which are re-checked here so that only entries with at least one matching level are
 * kept. Each kept entry is sent with its count of matching cells, and stopOnFirstMatch caps both
 * the entries sent per value and that count at one.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

/**
 * @see GlobalSearchJob
 */
@SuppressWarnings("squid:ClassVariableVisibilityCheck")
public class ParameterMatrixSearchJob extends GlobalSearchJob {

    private static final Logger log = LoggerFactory.getLogger(ParameterMatrixSearchJob.class);

    public ParameterMatrixSearchJob(SearchJobArgumentsDto argumentsDto,
                                    GlobalSearchFacade globalSearchFacade,
                                    Queue<GlobalSearchEntry> messageQueue,
                                    SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    @Override
    void search(Collection<String> searchValues) {
        // If the matrix-cell element is not enabled, nothing is read from the config and nothing
        // is sent.
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)) {
            searchInMatrixCells(searchValues);
        }
    }

    private void searchInMatrixCells(Collection<String> searchValues) {
        // The casts assume the config stores a String, an Integer and a ParameterMatrixSearchMode
        // under these keys; a value of another type throws ClassCastException. Unlike the mode,
        // the parameter name and work session id are passed on without a null check.
        String parameterName = (String) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.PARAMETER_CODE);
        Integer workSessionId = (Integer) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID);
        ParameterMatrixSearchMode searchMode = (ParameterMatrixSearchMode) getAdditionalInfo(
                CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE);

        // The mode is checked once before any query runs, so an invalid configuration fails before
        // any entry is sent; the message lists the enum constants.
        if (searchMode == null) {
            throw new IllegalArgumentException("search mode must be specified! Possible values:"
                    + Arrays.toString(ParameterMatrixSearchMode.values()));
        }
        log.debug("using parameterName:{}, workSessionId:{}, searchMode:{}", parameterName, workSessionId, searchMode);
        // Each search value triggers its own facade query, and its hits are sent before the next
        // value is queried.
        searchValues.forEach(searchValue -> searchForValueInMatrixCells(searchValue, parameterName, workSessionId,
                searchMode));
    }

    private void searchForValueInMatrixCells(String searchValue, String parameterName, Integer workSessionId,
                                             ParameterMatrixSearchMode searchMode) {
        log.debug("searching in parameter's matrix cells for value:{}", searchValue);
        GlobalSearchCriteria searchCriteria = new GlobalSearchCriteria(searchValue, parameterName, workSessionId);
        // The facade receives likeSearch, but its results are still filtered locally with
        // countMatches on the next step.
        Collection<ParameterEntryDto> parameterEntries = searchFacade.findParameterEntries(searchCriteria, searchMode,
                likeSearch);

        // Entries the facade returns whose levels all give zero matches under countMatches are
        // dropped and never sent.
        List<ParameterEntryDto> filteredParameterEntries = getFilteredParameterEntries(searchValue, parameterEntries);

        for (ParameterEntryDto entry : filteredParameterEntries) {
            sendFoundEntry(createMatrixCellSearchEntry(entry, getCellsMatchingSearchValueCount(searchValue, entry),
                    searchValue));
            // The break limits results per search value, not per job: the next value still gets
            // its own query and its own first entry.
            if (stopOnFirstMatch) {
                break;
            }
        }
        log.debug("searching in parameter's matrix cells for value:{} ended", searchValue);
    }

    private List<ParameterEntryDto> getFilteredParameterEntries(
            String searchValue,
            Collection<ParameterEntryDto> parameterEntries) {
        return parameterEntries.stream()
                               .filter(entry -> doesEntryLevelContainSearchValue(searchValue, entry))
                               .collect(Collectors.toList());
    }

    /**
     * A single matching level is enough; the stream stops at the first level with a positive
     * count.
     */
    private boolean doesEntryLevelContainSearchValue(String searchValue, ParameterEntryDto entry) {
        return Arrays.stream(entry.getLevels())
                     .anyMatch(level -> countMatches(level, searchValue) > 0);
    }

    @Override
    GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.PARAMETER_MATRIX;
    }

    /**
     * Counts matching levels, not occurrences. For example, if countMatches gives 3, 1 and 0 for
     * three levels, the result is 2. With stopOnFirstMatch the loop stops at the first matching
     * level, so the reported count is at most 1.
     */
    private int getCellsMatchingSearchValueCount(String searchValue, ParameterEntryDto entry) {
        int foundCounter = 0;
        for (String level : entry.getLevels()) {
            if (countMatches(level, searchValue) > 0) {
                foundCounter++;
                if (stopOnFirstMatch) {
                    break;
                }
            }
        }
        return foundCounter;
    }

    /**
     * Every lookup goes to the matrix-cell element's config, whichever key is asked for.
     */
    private Object getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey key) {
        return categoryConfiguration.getAdditionalConfig(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE, key);
    }

    private GlobalSearchEntry createMatrixCellSearchEntry(ParameterEntryDto parameterEntry,
                                                          int foundEntries,
                                                          String searchValue) {
        // The PARAMETER_CODE info is filled from getParameterId() of the entry, and the search
        // value is stored so the receiver can tell which value produced the hit.
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER_MATRIX)
                                .element(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)
                                .entry(parameterEntry)
                                .searchValue(searchValue)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        foundEntries)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE,
                                        parameterEntry.getParameterId())
                                .build();
    }
}
