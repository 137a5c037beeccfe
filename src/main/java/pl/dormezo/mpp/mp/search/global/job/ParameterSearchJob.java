/*
 * Searches parameters for each search value, looking at the code, the description, the tag names
 * and each level's code and input-level source. Each of these is checked only when its element is
 * enabled in the category configuration. The parameter list is fetched once per search() call,
 * using profileCode and the perspectives flag, optionally narrowed by extra filters, and then
 * reused for every value. Each hit is sent as an entry tagged with its element and a match count,
 * and level hits also carry the owning parameter's code. stopOnFirstMatch acts only on
 * level-source hits, where it ends the scan of the remaining parameters for that search value.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * @see GlobalSearchJob
 */
@SuppressWarnings("squid:ClassVariableVisibilityCheck")
public class ParameterSearchJob extends GlobalSearchJob {

    private static final Logger log = LoggerFactory.getLogger(ParameterSearchJob.class);

    /**
     * Passed only to getAllParams when the parameter list is loaded.
     */
    private final String profileCode;

    /**
     * @see GlobalSearchJob#GlobalSearchJob(SearchJobArgumentsDto, GlobalSearchFacade, Queue, SecurityContext)
     */
    public ParameterSearchJob(SearchJobArgumentsDto argumentsDto,
                              GlobalSearchFacade globalSearchFacade,
                              Queue<GlobalSearchEntry> messageQueue,
                              SecurityContext securityContext,
                              String profileCode) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.profileCode = profileCode;
    }

    @Override
    void search(Collection<String> searchValues) {
        // Loading before the loop means every search value scans the same list, with a single
        // facade call per search() call.
        Collection<ParameterDto> parametersToSearchThrough = getParameters();
        searchValues.forEach(searchValue -> searchForValueInParameters(searchValue, parametersToSearchThrough));
    }

    private boolean containsTag(String searchValue, ParameterDto parameterDto) {
        // A tag counts as found when tagMatches accepts its name.
        return parameterDto.getCategories().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
    }

    private void searchForValueInParameters(String searchValue, Collection<ParameterDto> parameters) {
        for (ParameterDto parameterDto : parameters) {
            // The element checks run inside the loop for each parameter. For one parameter,
            // entries are sent in this order: code, description, tags, levels.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_CODE)) {
                int matches = countMatches(parameterDto.getCode(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createParameterCodeSearchEntry(parameterDto, matches));
                }
            }
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_DESCRIPTION)) {
                int matches = countMatches(parameterDto.getDescription(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createParameterDescriptionSearchEntry(parameterDto, matches));
                }
            }
            // Tag hits use tagMatches rather than countMatches. The count is the number of
            // matching tags, so if tagMatches accepts two of three tags, the entry reports 2.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_TAG)
                    && containsTag(searchValue, parameterDto)) {
                int matchCount = getNumberOfTagsMatched(searchValue, parameterDto);
                sendFoundEntry(createParameterTagSearchEntry(parameterDto, matchCount));
            }
            if (searchInLevels()) {
                // The break skips the remaining parameters for this value only. Code, description
                // and tag hits for the current parameter were already sent, and the next search
                // value starts again from the full list.
                boolean canBreak = searchInLevels(parameterDto.getAllLevels(), parameterDto.getCode(), searchValue);
                if (canBreak) {
                    break;
                }
            }
        }
    }

    private int getNumberOfTagsMatched(String searchValue, ParameterDto parameterDto) {
        // The long from count() is narrowed to int.
        return (int) parameterDto.getCategories().stream().map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue)).count();
    }

    private Collection<ParameterDto> getParameters() {
        // Without extra filters the facade result is returned as is; otherwise a new list holds
        // only the parameters that isThisElementNotFiltered keeps.
        if (extraFilters == null) {
            return searchFacade.getAllParams(considerAllPossiblePerspectives, profileCode);
        }
        return searchFacade.getAllParams(considerAllPossiblePerspectives, profileCode)
                .stream().filter(this::isThisElementNotFiltered).collect(Collectors.toList());
    }

    private GlobalSearchEntry createParameterCodeSearchEntry(ParameterDto parameter, int matchesCount) {
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER)
                                .element(GlobalSearchElement.PARAMETER_CODE)
                                .entry(parameter)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        matchesCount)
                                .build();
    }

    private GlobalSearchEntry createParameterDescriptionSearchEntry(ParameterDto parameter, int matchesCount) {
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER)
                                .element(GlobalSearchElement.PARAMETER_DESCRIPTION)
                                .entry(parameter)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        matchesCount)
                                .build();
    }

    private GlobalSearchEntry createParameterTagSearchEntry(ParameterDto parameter, int matchesCount) {
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER)
                                .element(GlobalSearchElement.PARAMETER_TAG)
                                .entry(parameter)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        matchesCount)
                                .build();
    }

    /**
     * True if either level element is enabled; the overload below checks each element separately
     * for every level.
     */
    private boolean searchInLevels() {
        return categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE)
                || categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE);
    }

    /**
     * Returns true only after a source hit with stopOnFirstMatch set. Level-code hits never stop
     * the walk, even with stopOnFirstMatch.
     */
    private boolean searchInLevels(List<ParameterLevelDto> levels, String parameterCode, String searchValue) {
        for (ParameterLevelDto level : levels) {
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE)) {
                int matches = countMatches(level.getCode(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createLevelCodeSearchEntry(level, parameterCode, matches));
                }
            }
            // Only InputLevelDto levels are searched for a source; other level types are checked
            // for their code alone.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE)
                    && level instanceof InputLevelDto) {
                boolean canBreak = searchInLevelSource((InputLevelDto) level, parameterCode, searchValue);
                if (canBreak) {
                    return true;
                }
            }
        }
        return false;
    }

    private GlobalSearchEntry createLevelCodeSearchEntry(ParameterLevelDto parameterLevel,
                                                         String parameterCode, int matchesCount) {
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER)
                                .element(GlobalSearchElement.PARAMETER_LEVEL_CODE)
                                .entry(parameterLevel)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        matchesCount)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE,
                                        parameterCode)
                                .build();
    }

    private boolean searchInLevelSource(InputLevelDto level, String parameterCode, String searchValue) {
        // When the level is flagged as a source level creator, its level creator string is
        // searched instead of its source.
        String source = level.isSourceLevelCreator() ? level.getLevelCreator() : level.getSource();
        int matches = countMatches(source, searchValue);
        if (matches > 0) {
            sendFoundEntry(createLevelSourceSearchEntry(level, parameterCode, matches, searchValue));
            // Returning true propagates through searchInLevels to the parameter loop, which then
            // breaks.
            if (stopOnFirstMatch) {
                log.info("Break on first match for searchValue: {}", searchValue);
                return true;
            }
        }
        return false;
    }

    private GlobalSearchEntry createLevelSourceSearchEntry(InputLevelDto inputLevel,
                                                           String parameterCode, int matchesCount,
                                                           String searchValue) {
        // Unlike the code, description and tag entries, source entries also carry the search value
        // that matched.
        return GlobalSearchEntry.builder()
                                .globalSearchJobId(globalSearchJobId)
                                .category(GlobalSearchCategory.PARAMETER)
                                .element(GlobalSearchElement.PARAMETER_LEVEL_SOURCE)
                                .entry(inputLevel)
                                .searchValue(searchValue)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT,
                                        matchesCount)
                                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE,
                                        parameterCode)
                                .build();
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.PARAMETER;
    }
}
