/*
 * Runs the DOMAIN part of a global search. search() checks the category configuration and runs up
 * to four groups in turn, matching the search values against domain attribute raw values,
 * attribute codes, element codes and element tag names. Attribute groups load attributes from the
 * search facade for the profile filter and the current profile, while element groups load elements
 * for the current profile only. Every match becomes a GlobalSearchEntry with the job id, the
 * matched object, a match count and the matching search element, and is handed to sendFoundEntry.
 * The inherited stopOnFirstMatch flag cuts short only the two attribute groups.
 */
package pl.dormezo.mpp.mp.search.global.job;

import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.DOMAIN;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_TAG;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE;

import com.google.common.collect.ImmutableList;

import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.configuration.ProfileFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Implements search() and getCategory() for its superclass and reads the inherited
 * categoryConfiguration, searchFacade, extraFilters, stopOnFirstMatch and globalSearchJobId, none
 * of which it assigns itself.
 */
@Slf4j
public class DomainSearchJob extends GlobalSearchJob {

    /**
     * Fixed at construction; every facade lookup in this job uses it, so one job searches on
     * behalf of a single current profile.
     */
    private final String currentProfileCode;

    public DomainSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade, Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String currentProfileCode) {
        // The arguments DTO, facade, queue and security context go to the superclass; only the
        // profile code is kept here.
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.currentProfileCode = currentProfileCode;
    }

    /**
     * Counts matching tags, not occurrences inside names. Tags A, B and C with two matching give
     * 2.
     */
    private int getNumberOfTagsMatched(String searchValue, DomainElementBasicDto domain) {
        // Applies the same tagMatches test as containsTag, so the two agree on which tags match;
        // the long from count() is narrowed to int.
        return (int) domain.getTags().stream()
                .map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue))
                .count();
    }

    @Override
    void search(Collection<String> searchValues) {
        // Each enabled group runs independently and in this order. Value and code searches each
        // fetch the attribute list on their own.
        if (categoryConfiguration.containsSearchElement(DOMAIN_ATTRIBUTE_VALUE)) {
            searchInDomainAttributes(searchValues, currentProfileCode);
        }
        if (categoryConfiguration.containsSearchElement(DOMAIN_ATTRIBUTE_CODE)) {
            searchInDomainAttributesCodes(searchValues, currentProfileCode);
        }
        // Element groups ignore the profile filter from getProfiles and pass only the current
        // profile code to the facade.
        if (categoryConfiguration.containsSearchElement(DOMAIN_ELEMENT_CODE)) {
            searchInDomainElements(searchValues);
        }
        if (categoryConfiguration.containsSearchElement(DOMAIN_ELEMENT_TAG)) {
            searchInDomainElementTags(searchValues);
        }
    }

    private void searchInDomainAttributes(Collection<String> searchValues, String currentProfileCode) {
        Set<String> profiles = getProfiles();
        // The profile set may be empty; it is passed to the facade as is, together with the
        // current profile code.
        Collection<DomainAttribute> attributes = searchFacade.getAllDomainAttributes(profiles, currentProfileCode);
        // The attribute collection is loaded once per group and reused for every search value, so
        // all values are matched against the same collection.
        searchValues.forEach(searchValue -> searchForValueInDomainAttributes(searchValue, attributes));
    }

    private void searchInDomainAttributesCodes(Collection<String> searchValues, String currentProfileCode) {
        Set<String> profiles = getProfiles();
        Collection<DomainAttribute> attributes = searchFacade.getAllDomainAttributes(profiles, currentProfileCode);
        searchValues.forEach(searchValue -> searchForValueInDomainAttributesCodes(searchValue, attributes));
    }

    private void searchForValueInDomainAttributes(String searchValue, Collection<DomainAttribute> attributes) {
        log.debug("searching in domain attributes for value matching:{}", searchValue);
        // With stopOnFirstMatch, scanning stops after the first matching attribute for this search
        // value only. Later values and the other groups still run.
        for (DomainAttribute attribute : attributes) {
            // Only attributes with at least one match in the raw value yield an entry, and the
            // count is stored as MATCHES_COUNT.
            int matches = countMatches(attribute.getRawValue(), searchValue);
            if (matches > 0) {
                GlobalSearchEntry entry =
                        createAttributeEntryBuilder(attribute, matches, searchValue)
                        .element(isLocalAttribute(attribute) ? DOMAIN_LOCAL_ATTRIBUTE_VALUE : DOMAIN_ATTRIBUTE_VALUE)
                        .build();
                sendFoundEntry(entry);
                if (stopOnFirstMatch) {
                    log.info("break on first match for searchValue: {}", searchValue);
                    break;
                }
            }
        }
        log.debug("searching in domain attributes for value matching:{} ended", searchValue);
    }

    private void searchForValueInDomainAttributesCodes(String searchValue, Collection<DomainAttribute> attributes) {
        log.debug("searching in domain attributes codes for value matching:{}", searchValue);
        // Matching and sending are split: the helper returns attributes only, so sendFoundEntries
        // calls countMatches again to get each count.
        Collection<DomainAttribute> foundAttributes = findAttributesCodesBySearchValue(searchValue, attributes);
        sendFoundEntries(searchValue, foundAttributes);
        log.debug("searching in domain attributes codes for value matching:{} ended", searchValue);
    }

    private List<DomainAttribute> findAttributesCodesBySearchValue(String searchValue, Collection<DomainAttribute> attributes) {
        // Only the first match in the iteration order of the facade's collection is kept, so which
        // attribute is reported depends on that order.
        if (stopOnFirstMatch) {
            DomainAttribute first = attributes.stream()
                    .filter(attribute -> countMatches(attribute.getCode(), searchValue) > 0)
                    .findFirst()
                    .orElse(null);
            if (first != null) {
                log.info("break on first match for searchValue: {}", searchValue);
                // Both return paths give an unmodifiable list, which sendFoundEntries only streams
                // over.
                return  ImmutableList.of(first);
            }
            return Collections.emptyList();
        }
        // Without stopOnFirstMatch, every attribute whose code matches is returned.
        return attributes.stream().filter(attribute -> countMatches(attribute.getCode(), searchValue) > 0).collect(Collectors.toList());
    }

    private void sendFoundEntries(String searchValue, Collection<DomainAttribute> attributes) {
        // Entries are sent in the order of the given collection, so with stopOnFirstMatch at most
        // one entry goes out per search value.
        attributes.stream()
                .map(attribute ->
                        createAttributeEntryBuilder(attribute, countMatches(attribute.getCode(), searchValue), searchValue)
                            .element(isLocalAttribute(attribute) ? GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_CODE : DOMAIN_ATTRIBUTE_CODE)
                            .build())
                .forEach(this::sendFoundEntry);
    }

    /**
     * Elements are fetched once and shared across all search values. Only the attribute searches
     * honour stopOnFirstMatch; element code and tag searches always report every match.
     */
    private void searchInDomainElements(Collection<String> searchValues) {
        // Only the current profile code selects the elements; the tag group below loads them again
        // with a separate facade call.
        Collection<DomainElementBasicDto> elements = searchFacade.getAllDomainElements(currentProfileCode);
        searchValues.forEach(
                searchValue -> {
                    log.debug("searching in domain elements for codes matching:{}", searchValue);
                    for (DomainElementBasicDto element : elements) {
                        int matches = countMatches(element.getCode(), searchValue);

                        if (matches > 0) {
                            // An element with several matches in its code still yields a single
                            // entry, and the count travels in MATCHES_COUNT.
                            GlobalSearchEntry entry = createElementEntryBuilder(element, matches)
                                    .element(DOMAIN_ELEMENT_CODE)
                                    .build();
                            sendFoundEntry(entry);
                        }
                    }
                    log.debug("searching in domain elements for codes matching:{} ended", searchValue);
                });
    }

    private void searchInDomainElementTags(Collection<String> searchValues) {
        // Loaded independently of searchInDomainElements, so enabling both groups calls
        // getAllDomainElements twice.
        Collection<DomainElementBasicDto> elements = searchFacade.getAllDomainElements(currentProfileCode);
        searchValues.forEach(
                searchValue -> {
                    log.debug("searching in domain element tags for codes matching:{}", searchValue);
                    for (DomainElementBasicDto element : elements) {
                        // Tag names are scanned twice: once to decide and once to count. The count
                        // is at least 1 here.
                        if (containsTag(searchValue, element)) {
                            GlobalSearchEntry entry = createElementEntryBuilder(element, getNumberOfTagsMatched(searchValue, element))
                                    .element(DOMAIN_ELEMENT_TAG)
                                    .build();
                            // One entry per element with any matching tag, never one per tag.
                            sendFoundEntry(entry);
                        }
                    }
                    log.debug("searching in domain element tags for codes matching:{} ended", searchValue);
                });
    }

    private boolean containsTag(String searchValue, DomainElementBasicDto element) {
        // Stops at the first matching tag; an element with no tags never matches.
        return element.getTags().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
    }

    /**
     * Returns an empty set when there are no extra filters, no profile filter item, or an item
     * that does not apply to DOMAIN.
     */
    private Set<String> getProfiles() {
        // A job built without extra filters gets no profile restriction from this method.
        if (extraFilters == null) {
            return Collections.emptySet();
        }
        // Only a ProfileFilterConfigurationItem counts, and it is dropped when
        // applicableTo(DOMAIN) is false, so a filter meant for other categories does not narrow
        // domain attributes.
        return extraFilters.getConfigurationItem(ProfileFilterConfigurationItem.class)
                .filter(c -> c.applicableTo(DOMAIN))
                .map(ProfileFilterConfigurationItem::getProfiles)
                .orElse(Collections.emptySet());
    }

    /**
     * The caller must set the element before build(). Attribute entries record the searchValue;
     * element entries do not.
     */
    private GlobalSearchEntry.GlobalSearchEntryBuilder createAttributeEntryBuilder(DomainAttribute attribute, int matchesCount, String searchValue) {
      // Sets every field shared by attribute entries; the value and code groups differ only in the
      // element they add afterwards.
      return GlobalSearchEntry.builder()
                        .globalSearchJobId(globalSearchJobId)
                        .category(GlobalSearchCategory.DOMAIN)
                        .entry(attribute)
                        .searchValue(searchValue)
                        .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    private GlobalSearchEntry.GlobalSearchEntryBuilder  createElementEntryBuilder(DomainElementBasicDto domainElement, int matchesCount) {
       // Same fields as the attribute builder except searchValue, so an element entry does not say
       // which search value matched.
       return GlobalSearchEntry.builder()
                        .globalSearchJobId(globalSearchJobId)
                        .category(GlobalSearchCategory.DOMAIN)
                        .entry(domainElement)
                        .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    private boolean isLocalAttribute(DomainAttribute attribute) {
        // Assumes every attribute has a non-null domain object.
        return attribute.getDomainObject().isLocalAttr(attribute.getCode());
    }

    @Override
    public GlobalSearchCategory getCategory() {
        // Matches the category that both builders stamp on every entry this job sends.
        return DOMAIN;
    }
}
