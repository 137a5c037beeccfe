/*
 * Finds where the elements slated for removal are still used by building a global search
 * configuration from them, running the search to completion and handing the hits to the results
 * analyzer. searchUsagesOf drives the flow: searchForDependentEntries builds the configuration,
 * runs it through searchWith and reads the listener's collected entries. The configuration
 * combines the codes of all elements, per-category element filters for functions and parameters,
 * and a profile filter for domains. The reader supplies the profiles and the matrix flag, and the
 * analyzer turns the entries into a SnapshotSearchResult.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import pl.dormezo.hyperon.common.utils.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearcher;
import pl.dormezo.mpp.mp.search.global.configuration.FullGlobalSearchConfigurationFactory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.configuration.ProfileFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Responsible for configure, perform and analyze data provided by {@link GlobalSearcher}
 */
@Slf4j
@Service
@AllArgsConstructor
class SnapshotGlobalSearcherImpl implements SnapshotGlobalSearcher {

    private final GlobalSearcher globalSearcher;
    private final GlobalSearchResultsAnalyzer searchResultsAnalyzer;
    private final WorkSessionService workSessionService;

    @Override
    public SnapshotSearchResult searchUsagesOf(final List<Parameterisable> elementsForRemoval,
                                               final SnapshotImportConfigurationReader reader,
                                               final String currentProfileCode) throws ExecutionException, InterruptedException {

        // Only the profiles and the matrix flag are taken from the reader here; the whole reader
        // is passed on to the analyzer below.
        val foundEntries = searchForDependentEntries(elementsForRemoval, reader.getProfiles(), reader.canSearchWithinMatrix(), currentProfileCode);

        // The analyzer receives the original element list together with the raw entries, so it can
        // match each hit back to an element being removed.
        val result = searchResultsAnalyzer.verify(elementsForRemoval, foundEntries, reader);
        if (log.isTraceEnabled()) {
            log.trace("found usages:{}", result);
        }
        return result;
    }

    private List<GlobalSearchEntry> searchForDependentEntries(final List<Parameterisable> elementsForRemoval,
                                                              final Set<String> profiles,
                                                              final boolean canSearchWithinMatrix,
                                                              final String currentProfileCode) throws ExecutionException, InterruptedException {

        GlobalSearchConfiguration searchConfig = buildGlobalConfigSearch(elementsForRemoval, profiles, canSearchWithinMatrix);
        // A fresh listener per search keeps entries from different calls apart; it is read only
        // after searchWith returns.
        val listener = new SnapshotImportGlobalSearcherListener();
        searchWith(searchConfig, listener, currentProfileCode);
        val foundEntries = listener.getFoundEntries();
        if (log.isTraceEnabled()) {
            log.trace("found entries:{}", foundEntries);
        }
        return foundEntries;
    }

    private void searchWith(final GlobalSearchConfiguration searchConfig,
                            final SnapshotImportGlobalSearcherListener listener,
                            final String currentProfileCode) throws ExecutionException, InterruptedException {
        // Each call draws a new random int as the ID of this search.
        val globalSearchID = RandomUtils.nextInt();
        // Calling get() blocks until the search future completes and rethrows a failure inside it
        // as ExecutionException, so the listener holds every entry before it is read.
        globalSearcher.search(globalSearchID, searchConfig, listener, currentProfileCode).get();
    }

    private GlobalSearchConfiguration buildGlobalConfigSearch(Collection<Parameterisable> elementsForRemoval,
                                                              Set<String> profiles,
                                                              boolean canSearchWithinMatrix) {
        val currentWorkSession = workSessionService.getWorkSession(false);
        // Codes are collected into a set, so two elements with the same code add only one code to
        // the search.
        GlobalSearchConfiguration searchConfig = FullGlobalSearchConfigurationFactory
                .buildFullConfig(getCodes(elementsForRemoval), canSearchWithinMatrix, false, currentWorkSession);

        // Each category receives only the elements of its DTO type. For example, given
        // [FunctionDto f, ParameterDto p], FUNCTION gets {f} and PARAMETER gets {p}. Elements that
        // are neither type still add their codes through getCodes but get no category filter.
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.FUNCTION, parameterisable -> parameterisable instanceof FunctionDto);
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.PARAMETER, parameterisable -> parameterisable instanceof ParameterDto);

        // If the import configuration has no DOMAIN entry, the profile set is empty.
        searchConfig.addExtraFilterToConfiguration(GlobalSearchCategory.DOMAIN, buildDomainConfig(profiles));
        log.debug("created search config:{}", searchConfig);
        return searchConfig;
    }

    private BasicConfigurationContainer<GlobalSearchCategory> buildDomainConfig(Set<String> profiles) {
        val domainConfig = new BasicConfigurationContainer<GlobalSearchCategory>();
        domainConfig.addSingleConfigurationItem(new ProfileFilterConfigurationItem(profiles));
        return domainConfig;
    }

    /**
     * The predicate selects which elements go into the filter for the given category. Each call
     * creates its own container, so the categories do not share filter items.
     */
    private void buildConfigFor(GlobalSearchConfiguration searchConfig, Collection<Parameterisable> elementsForRemoval, GlobalSearchCategory category, Predicate<Parameterisable> properType) {
        val basicConfig = new BasicConfigurationContainer<GlobalSearchCategory>();
        basicConfig.addSingleConfigurationItem(new GlobalSearchElementFilterConfigurationItem(getElements(elementsForRemoval, properType)));
        searchConfig.addExtraFilterToConfiguration(category, basicConfig);
    }

    /**
     * Collecting into a set drops elements that are equal to one another.
     */
    private Set<Parameterisable> getElements(Collection<Parameterisable> elementsForRemoval, Predicate<Parameterisable> properType) {
        return elementsForRemoval.stream()
                .filter(properType)
                .collect(Collectors.toSet());
    }

    private Set<String> getCodes(Collection<Parameterisable> elementsForRemoval) {
        return elementsForRemoval.stream()
                .map(Parameterisable::getCode)
                .collect(Collectors.toSet());
    }

}
