/*
 * Finds elements that exist in the system but were left out of an imported snapshot, so that a
 * post-import cleanup can remove them. findElementsForRemoval first checks the import
 * configuration's remove-not-in-snapshot flag for the subclass's snapshot element. It then looks
 * up that element's job result and turns each import result into an ElementIdentifier. Finally it
 * streams the system's current elements through code-prefix, tag, absence and profile filters.
 * Subclasses supply the element kind, the stream of system elements and the identifier mapping,
 * while the configuration lookups and filtering stay here.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.CleaningDataProvider;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * S is a single import result and T is the job result that holds them; subclasses fix both so that
 * findJobResult and buildElementIdFrom line up.
 */
abstract class AbstractSnapshotCleaningDataProvider<S extends ImportResult, T extends ImportJobResult<S>> implements CleaningDataProvider {
    private static final Logger log = LoggerFactory.getLogger(AbstractSnapshotCleaningDataProvider.class);

    @Override
    public List<Parameterisable> findElementsForRemoval(ImportConfiguration importConfiguration, SnapshotImportResult snapshotImportResult) {
        // An element with no configuration at all also yields false here, so nothing is removed
        // unless removal is explicitly switched on.
        if (!canRemoveElements(importConfiguration, getSnapshotElement())) {
            log.debug("removal is not enabled in snapshot configuration");
            return Collections.emptyList();
        }
        return getElementsToRemove(importConfiguration, snapshotImportResult);
    }

    private List<Parameterisable> getElementsToRemove(ImportConfiguration importConfiguration, SnapshotImportResult snapshotImportResult) {
        List<Parameterisable> elementToBeRemoved = new ArrayList<>();

        // If the snapshot import produced no job result for this element, the returned list stays
        // empty and nothing is removed.
        snapshotImportResult.<T>findJobResult(getSnapshotElement())
                .map(result -> getElementsToRemove(importConfiguration, result))
                .ifPresent(elementToBeRemoved::addAll);

        return elementToBeRemoved;
    }

    private List<Parameterisable> getElementsToRemove(ImportConfiguration importConfiguration, T result) {
        // A Set is used, so import results that map to the same identifier collapse into one
        // entry.
        Set<ElementIdentifier> elementsInSnapshot = getElementsFromSnapshot(result);
        Set<String> appliedCodePrefixesFilter = getCodePrefixes(importConfiguration, getSnapshotElement());
        Set<TagDto> appliedTagsFilter = getTags(importConfiguration, getSnapshotElement());

        log.debug("Found code prefixes filter from configuration: {}", appliedCodePrefixesFilter);
        log.debug("Found contains tags filter from configuration: {}", appliedTagsFilter);

        // With no configuration the profiles set is empty, and then only global elements, those
        // with no profile code, can pass the profile filter.
        Set<String> profiles = getProfiles(importConfiguration, getSnapshotElement());
        log.debug("Found profiles from configuration: {}", profiles);

        return getElementToBeRemoved(profiles, appliedCodePrefixesFilter, appliedTagsFilter, elementsInSnapshot);
    }

    abstract SnapshotElement getSnapshotElement();

    /**
     * A supplier is returned so that each call to get produces a fresh stream, since a Java stream
     * can be consumed only once.
     */
    abstract Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem();

    /**
     * The identifier built here must be equal to the one ElementIdentifier.of builds for the same
     * element in the system; otherwise imported elements would look absent and be selected for
     * removal.
     */
    abstract ElementIdentifier buildElementIdFrom(S result);

    private boolean canRemoveElements(ImportConfiguration importConfiguration, SnapshotElement element) {
        return importConfiguration.findConfigurationFor(element)
                .map(FilterUtils::isRemoveNotInSnapshot)
                .orElse(false);
    }

    private Set<ElementIdentifier> getElementsFromSnapshot(T functionJobResult) {
        return functionJobResult.getResults().stream().map(this::buildElementIdFrom).collect(Collectors.toSet());
    }

    private Set<String> getProfiles(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getProfiles)
                .orElse(Collections.emptySet());
    }

    private Set<String> getCodePrefixes(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getStartWithCodeFilterValues)
                .orElse(Collections.emptySet());
    }

    private Set<TagDto> getTags(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getContainsTagsFilterValues)
                .orElse(Collections.emptySet());
    }

    private List<Parameterisable> getElementToBeRemoved(Set<String> profiles,
                                                        Set<String> appliedCodePrefixesFilter,
                                                        Set<TagDto> appliedTagsFilter,
                                                        Set<ElementIdentifier> elementsInSnapshot) {
        // An element is selected only if it passes all four filters. For example, with prefixes
        // {"AB"}, a system element with code "abc" and profile "P1" passes the prefix filter, but
        // it is still dropped if the configured profiles are {"P2"}.
        return getSupplierOfElementsFromSystem().get()
                .filter(p -> startsWith(p, appliedCodePrefixesFilter))
                .filter(p -> containsTags(p, appliedTagsFilter))
                .filter(p -> elementWasNotInSnapshot(p, elementsInSnapshot))
                .filter(p -> isAssignedToProfileOrGlobal(profiles, p))
                .collect(Collectors.toList());
    }

    private boolean isAssignedToProfileOrGlobal(Set<String> profiles, Parameterisable fromSystem) {
        // A null or empty profile code marks a global element, which passes whatever profiles are
        // configured.
        boolean isAssignedToProfileOrGlobal = StringUtils.isEmpty(fromSystem.getProfileCode()) || profiles.contains(fromSystem.getProfileCode());
        log.trace("is element:{} assigned to profile or global? {}", fromSystem.getId(), isAssignedToProfileOrGlobal);
        return isAssignedToProfileOrGlobal;
    }

    private boolean elementWasNotInSnapshot(Parameterisable elementFromSystem, Set<ElementIdentifier> parametersInSnapshot) {
        // Membership depends on ElementIdentifier equality, which ties this check to each
        // subclass's buildElementIdFrom.
        boolean notInSnapshot = !parametersInSnapshot.contains(ElementIdentifier.of(elementFromSystem));
        log.trace("was element:{} in snapshot? {}", elementFromSystem.getId(), !notInSnapshot);
        return notInSnapshot;
    }

    private boolean startsWith(Parameterisable parameterisable, Set<String> filter) {
        // A null or empty filter accepts everything; otherwise the code must start with any one
        // prefix, ignoring case, so {"AB","X"} accepts "abQ" and "x1" but rejects "QAB", and a
        // null code never matches.
        return CollectionUtils.isEmpty(filter) || filter.stream().anyMatch(boundary -> StringUtils.startsWithIgnoreCase(parameterisable.getCode(), boundary));
    }

    private boolean containsTags(Parameterisable parameterisable, Set<TagDto> filter) {
        // Any filter tag whose name is among the element's category names accepts it; the special
        // name "<without-tags>" instead accepts elements with an empty category list, so
        // {"<without-tags>"} selects only untagged elements.
        return CollectionUtils.isEmpty(filter) || filter.stream().map(TagDto::getName)
                .anyMatch(boundary -> parameterisable.getCategoriesNames().contains(boundary)
                        || (boundary.equals("<without-tags>") && parameterisable.getCategories().isEmpty()));
    }
}
