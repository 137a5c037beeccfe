/*
 * Searches the context types of one profile, and each type's attributes, for the given search
 * values, and emits one entry per name with at least one match. search loads the types once, then
 * for every value and type, processSearch checks the category configuration to decide whether type
 * names, attribute names or both are compared. Each hit becomes a CONTEXT entry carrying the
 * matched element, the DTO and its match count, passed to the parent's sendFoundEntry.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collection;
import java.util.Queue;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

@Slf4j
public class ContextSearchJob extends GlobalSearchJob {

    /**
     * Profile whose context types are searched, passed to getAllContextTypes.
     */
    private String currentProfileCode;

    public ContextSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade, Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String currentProfileCode) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    void search(Collection<String> searchValues) {
        // Types are fetched once and reused for every search value; an empty collection sends no
        // entries.
        Collection<ContextTypeDto> contextTypes = searchFacade.getAllContextTypes(currentProfileCode);
        // All types are processed for the first value before moving on to the next value.
        searchValues.forEach(searchValue -> contextTypes.forEach(type -> processSearch(searchValue, type)));
    }

    private void processSearch(String searchValue, ContextTypeDto type) {

        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_TYPE_NAME)) {
            int matches = countMatches(type.getName(), searchValue);

            // Only a positive count yields an entry, so non-matching names are skipped silently.
            if (matches > 0) {
                sendFoundEntry(createTypeNameSearchEntry(type, matches));
            }
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME)) {
            searchInTypeAttributes(type, searchValue);
        }
    }

    private GlobalSearchEntry createTypeNameSearchEntry(ContextTypeDto sandboxType, int matchesCount) {

        // Element and entry are both set, so neither category end nor category error checks treat
        // this as a marker.
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_TYPE_NAME)
                .entry(sandboxType)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    private void searchInTypeAttributes(ContextTypeDto type, String searchValue) {
        log.debug("searching in context type:{} for attribute names matching:{}", type.getName(), searchValue);
        // Attributes are fetched anew per type and per value, so two values over three types make
        // six calls.
        for (ContextAttributeDto attribute : searchFacade.getAllContextAttributes(type.getId())) {
            int matches = countMatches(attribute.getName(), searchValue);

            if (matches > 0) {
                sendFoundEntry(createAttributeNameSearchEntry(attribute, matches));
            }
        }
        log.debug("searching in context for type:{} for attribute names matching:{} ended", type.getName(), searchValue);
    }

    private GlobalSearchEntry createAttributeNameSearchEntry(ContextAttributeDto sandboxAttribute, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME)
                .entry(sandboxAttribute)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    /**
     * Matches the category set on every entry built here.
     */
    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.CONTEXT;
    }
}
