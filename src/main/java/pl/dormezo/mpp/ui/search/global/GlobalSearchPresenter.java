/*
 * Drives the global search screen: it builds a search configuration from the view's selections,
 * hands it to the searcher with a numeric job id and itself as listener, and feeds the results it
 * receives into a list-backed data provider shown by the view. Each listener callback is checked
 * against the current job id, so events from a retired job are dropped or only logged. A job is
 * retired by changing that id and discarding its history builder. A builder is started at launch
 * and completed when the current job ends, then saved per user, and UI changes from callbacks go
 * through the captured UI's access methods under the Vaadin session lock.
 */
package pl.dormezo.mpp.ui.search.global;

import static org.slf4j.LoggerFactory.getLogger;
import static pl.dormezo.hyperon.common.utils.LoginHelper.getCurrentUserName;
import static pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE;
import static pl.dormezo.mpp.ui.UIUtils.setMainContent;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.GlobalSearcherImpl;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration.AdditionalConfigKey;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.navigator.ElementNavigatorFacade;

/**
 * @see GlobalSearchView
 * @see GlobalSearchListener
 */

@SpringComponent
@UIScope
@Navigateable("/globalSearch")
public class GlobalSearchPresenter implements ShowablePresenter, GlobalSearchListener {
    private static final Logger log = getLogger(GlobalSearchPresenter.class);

    @Autowired
    private GlobalSearcherImpl globalSearcher;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private ElementNavigatorFacade elementNavigatorFacade;
    @Autowired
    private GlobalSearchEntryResolver entryResolver;
    @Autowired
    private GlobalSearchHistory globalSearchHistory;
    @Autowired
    private GuiStorage guiStorage;

    private GlobalSearchView searchView;
    private ListDataProvider<GlobalSearchEntryDto> dataProvider;
    private UI currentUI;
    private String userName;

    /**
     * Id of the job whose events are accepted; it starts at 1 and incrementSearchJobId decrements
     * it, so the sequence runs 1, 0, -1 and so on, and only equality matters.
     */
    private AtomicInteger currentSearchJobId = new AtomicInteger(1);
    /**
     * Per-job history builders, added when a search launches and removed when its id is retired;
     * entryFound reads the search phrase from here, and a missing builder makes the entry be
     * ignored.
     */
    private Map<Integer, HistoricGlobalSearchDto.HistoricBuilder> currentSearchIdToHistoricDtoBuilderMapping = new ConcurrentHashMap<>();

    //-------------------------------------------------- VIEW < - > PRESENTER ----------------------------------------------------//
    @Override
    public void showView(ShowEventParameters parameters) {
        // The first show creates the data provider before the view, so it already exists whenever
        // the view asks the presenter for it; later shows reuse both and only refresh the view's
        // binders.
        if (searchView == null) {
            dataProvider = createSearchEntryDataProvider();
            searchView = new GlobalSearchView(this);
        } else {
            searchView.refreshBinders();
        }
        // Opening from the menu resets the form; an OpenGlobalSearchDto payload then overrides it
        // with a prepared phrase, like flag and category selection, clearing old results.
        if (parameters.isFireFromMenu()) {
            setInitialState();
        }
        if (parameters.getOther() instanceof OpenGlobalSearchDto) {
            GlobalSearchDto searchDto = ((OpenGlobalSearchDto) parameters.getOther()).getGlobalSearchDto();
            setCustomInitialState(searchDto.getSearchPhrase(), searchDto.isLikeSearch(), searchDto.getCheckedCategoryToConfigurationMapping());
        }
        setMainContent(searchView);
        // UI and user name are captured on every show; later callbacks use this UI for access, and
        // history is read and written under this user name.
        currentUI = UI.getCurrent();
        userName = getCurrentUserName();
    }

    /**
     * Starts from an empty mutable ArrayList because results are appended straight into getItems()
     * as they arrive.
     */
    private ListDataProvider<GlobalSearchEntryDto> createSearchEntryDataProvider() {
        dataProvider = new ListDataProvider<>(new ArrayList<>());
        return dataProvider;
    }

    private void setInitialState() {
        searchView.setInitialState();
    }

    private void setCustomInitialState(String searchPhrase, boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping) {
        setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, null);
    }

    private void setHistoryConfiguration(String searchPhrase, boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping, Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, categoryToJobStatusMapping);
    }

    /**
     * Old results are cleared first, asynchronously through the UI, before the view takes the new
     * phrase, categories and, for a historic search, the stored job statuses; the initial-state
     * path passes null statuses.
     */
    private void setCustomConfiguration(String searchPhrase, boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping, Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        clearPreviousSearch();
        searchView.setCustomConfiguration(searchPhrase, likeSearch, categoryToConfigurationMapping, categoryToJobStatusMapping);
    }

    void search(String searchValue, boolean likeSearch, Map<GlobalSearchCategory, Collection<GlobalSearchElement>> checkedCategoryToCheckedElementsMapping, Map<GlobalSearchElement, Map<AdditionalConfigKey, Object>> elementToInfoMapping) {
        // Matrix-cell searches get the current work session id added to their extra settings,
        // which mutates the caller's map in place; without a work session nothing is added.
        if (elementToInfoMapping.containsKey(PARAMETER_MATRIX_CELL_VALUE)) {
            updateCategoryConfigurationMapWithCurrentWorkSession(elementToInfoMapping);
        }
        GlobalSearchConfiguration searchConfiguration = createSearchConfiguration(searchValue, likeSearch, checkedCategoryToCheckedElementsMapping, elementToInfoMapping);
        // The builder is stored under the same id passed to the searcher, so callbacks tagged with
        // it find it; this method does not change the id, so if the previous one was not retired,
        // the stored builder is overwritten and both jobs share the id.
        currentSearchIdToHistoricDtoBuilderMapping.put(currentSearchJobId.get(), createHistoricDtoWithInitialElements());
        globalSearcher.search(currentSearchJobId.get(), searchConfiguration, this, getCurrentProfileCode());
        dataProvider.clearFilters();
    }

    private void updateCategoryConfigurationMapWithCurrentWorkSession(Map<GlobalSearchElement, Map<AdditionalConfigKey, Object>> elementToInfoMapping) {
        WorkSession currentWorkSession = workSessionService.getWorkSession(false);
        if (currentWorkSession != null) {
            elementToInfoMapping.get(PARAMETER_MATRIX_CELL_VALUE).put(WORKSESSION_ID, currentWorkSession.getId());
        }
    }

    private GlobalSearchConfiguration createSearchConfiguration(String searchValue, boolean likeSearch, Map<GlobalSearchCategory, Collection<GlobalSearchElement>> categoryToElementsMapping, Map<GlobalSearchElement, Map<AdditionalConfigKey, Object>> elementToInfoMapping) {
        GlobalSearchConfiguration searchConfiguration = new GlobalSearchConfiguration(searchValue);
        searchConfiguration.setLikeSearch(likeSearch);
        // Each checked category is added with all its checked elements; extra settings are
        // attached only to elements present in elementToInfoMapping.
        for (Map.Entry<GlobalSearchCategory, Collection<GlobalSearchElement>> entry : categoryToElementsMapping.entrySet()) {
            addCategoryWithItsElementsAndAdditionalConfig(searchConfiguration, entry.getKey(), entry.getValue(), elementToInfoMapping);
        }
        return searchConfiguration;
    }

    private void addCategoryWithItsElementsAndAdditionalConfig(GlobalSearchConfiguration searchConfiguration, GlobalSearchCategory category, Collection<GlobalSearchElement> elements, Map<GlobalSearchElement, Map<AdditionalConfigKey, Object>> elementToInfoMapping) {
        searchConfiguration.addSearchElements(category, elements);
        elements.stream()
                .filter(elementToInfoMapping::containsKey)
                .forEach(val -> searchConfiguration.addAdditionalConfig(category, val, elementToInfoMapping.get(val)));
    }

    /**
     * Snapshot taken from the view at launch: phrase, like flag, checked categories with their
     * extra settings, and the current time; entries and job statuses are added only when the job
     * ends.
     */
    private HistoricGlobalSearchDto.HistoricBuilder createHistoricDtoWithInitialElements() {
        HistoricGlobalSearchDto.HistoricBuilder searchBuilder = new HistoricGlobalSearchDto.HistoricBuilder();
        searchBuilder
                .searchPhrase(searchView.getSearchPhrase())
                .likeSearch(searchView.isLikeSearch())
                .categoriesConfiguration(getCheckedCategoriesConfiguration())
                .searchDate(new Date());
        return searchBuilder;
    }

    /**
     * Keys come from a map, so toMap never meets a duplicate key.
     */
    private Map<GlobalSearchCategory, CategoryConfiguration> getCheckedCategoriesConfiguration() {
        return searchView.getCheckedCategoriesWithCorrespondingElements().entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> createCategoryConfiguration(entry.getKey(), entry.getValue())));
    }

    public ListDataProvider<GlobalSearchEntryDto> getDataProvider() {
        return dataProvider;
    }

    //---------------------------------------- Listener ----------------------------------------//
    public void entryFound(GlobalSearchEntry entry) {
        if (log.isDebugEnabled()) {
            log.debug("received entry:{}", entry);
        }
        // Entries are kept only for the current job and only once showView has captured a UI.
        if (receivedEventFromCurrentSearchJob(entry.getGlobalSearchJobId()) && currentUI != null) {
            addEntryToDataProvider(entry);
        }
    }

    private void addEntryToDataProvider(GlobalSearchEntry entry) {
        // A null builder means the job id was retired after the check, so the entry is dropped;
        // the phrase is read here and handed to the resolver inside the UI access.
        HistoricGlobalSearchDto.HistoricBuilder searchBuilder = currentSearchIdToHistoricDtoBuilderMapping.get(entry.getGlobalSearchJobId());
        if (searchBuilder == null) {
            return;
        }
        String searchPhrase = searchBuilder.getSearchPhrase();
        currentUI.access(() -> addEntryToDataProvider(entry, searchPhrase));
    }

    public void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int entriesFound) {
        // Same guard as entryFound; the view update runs under the session lock, and rejected
        // events are only logged.
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            currentUI.access(() -> searchView.showCategoryJobEnd(category, entriesFound));
        } else {
            log.warn("received category:{} end event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    public void globalSearchEnded(int globalSearchJobId) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId)) {
            // For the current job, polling stops and the finished search is saved; stopPolling is
            // called directly, not through UI access.
            searchView.stopPolling();
            saveCurrentSearchInHistory(globalSearchJobId);
        } else {
            log.warn("received global search end event, globalSearchJobId:{}, currentSearchJobId:{}", globalSearchJobId, currentSearchJobId);
        }
    }

    private boolean receivedEventFromCurrentSearchJob(int receivedJobId) {
        return currentSearchJobId.get() == receivedJobId;
    }

    private void saveCurrentSearchInHistory(int globalSearchJobId) {
        HistoricGlobalSearchDto currentSearch = createHistoricSearchDtoAfterJobEnd(globalSearchJobId);
        if (log.isDebugEnabled()) {
            log.debug("saving global search dto:{}", currentSearch);
        }
        globalSearchHistory.addToHistory(userName, currentSearch);
    }

    private HistoricGlobalSearchDto createHistoricSearchDtoAfterJobEnd(int globalSearchJobId) {
        // The builder registered at launch receives the entries collected so far and the view's
        // per-category job statuses, then is built into the history record.
        HistoricGlobalSearchDto.HistoricBuilder searchBuilder = currentSearchIdToHistoricDtoBuilderMapping.get(globalSearchJobId);
        searchBuilder
                .entries(getEntriesFromDataProvider())
                .jobStatuses(searchView.getJobStatuses());
        return searchBuilder.build();
    }

    private Collection<GlobalSearchEntryDto> getEntriesFromDataProvider() {
        // Items are copied while holding the session lock so the snapshot is not taken in the
        // middle of a pending access update; the size read beforehand is only an initial capacity.
        Collection<GlobalSearchEntryDto> entries = new ArrayList<>(dataProvider.getItems().size());
        currentUI.accessSynchronously(() -> entries.addAll(dataProvider.getItems()));
        return entries;
    }

    private CategoryConfiguration createCategoryConfiguration(GlobalSearchCategory category, Collection<GlobalSearchElement> checkedElements) {
        CategoryConfiguration categoryConfiguration = new CategoryConfiguration();
        // Every checked element is added, followed by any extra settings the view holds for that
        // category and element; an empty map adds nothing.
        for (GlobalSearchElement element : checkedElements) {
            categoryConfiguration.addSearchElement(element);
            addAdditionalConfigIfPresent(categoryConfiguration, category, element);
        }
        return categoryConfiguration;
    }

    private void addAdditionalConfigIfPresent(CategoryConfiguration categoryConfiguration, GlobalSearchCategory category, GlobalSearchElement element) {
        Map<AdditionalConfigKey, Object> additionalConfigValues = searchView.getAdditionalConfigValues(category, element);
        if (!additionalConfigValues.isEmpty()) {
            for (Map.Entry<AdditionalConfigKey, Object> additionalConfigEntry : additionalConfigValues.entrySet()) {
                categoryConfiguration.addAdditionalConfig(element, additionalConfigEntry.getKey(), additionalConfigEntry.getValue());
            }
        }
    }

    public void globalSearchError(String errorMessage) {
        // No job id check here: the view shows the message and the job id is retired inside the UI
        // access, while polling is stopped directly.
        currentUI.access(() -> showJobErrorAndStopCurrentJob(errorMessage));
        searchView.stopPolling();
    }

    private void showJobErrorAndStopCurrentJob(String errorMessage) {
        searchView.showJobError(errorMessage);
        stopCurrentJob();
    }

    public void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            currentUI.access(() -> searchView.showCategoryJobError(category, errorMessage));
        } else {
            log.warn("received category:{} error event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        if (receivedEventFromCurrentSearchJob(globalSearchJobId) && currentUI != null) {
            // Reaching the limit is shown as the category ending with a warning that carries the
            // limit value; events from other jobs are only logged.
            currentUI.access(() -> searchView.searchCategoryEndedWithWarning(category, limit));
        } else {
            log.warn("received category:{} reached limit event, globalSearchJobId:{}, currentSearchJobId:{}", category, globalSearchJobId, currentSearchJobId);
        }
    }

    private void addEntryToDataProvider(GlobalSearchEntry entry, String searchPhrase) {
        addEntryToDataProvider(entryResolver.resolveEntry(entry, searchPhrase));
    }

    private void addEntryToDataProvider(GlobalSearchEntryDto entry) {
        // refreshAll is needed because the backing collection is changed directly, which the
        // provider does not detect on its own.
        dataProvider.getItems().add(entry);
        dataProvider.refreshAll();
    }

    //-------------------------------------------------- VIEW -> PRESENTER ----------------------------------------------------//
    void prepareForNewSearch() {
        // Retires the current job id and clears old results, so late events from the previous job
        // fail the id check.
        incrementSearchJobId();
        clearPreviousSearch();
    }

    private void incrementSearchJobId() {
        // getAndDecrement returns the id before the change: with the id at 1, it becomes 0 and the
        // builder stored under 1 is removed, so pending entries for job 1 are dropped.
        int previousJobId = currentSearchJobId.getAndDecrement();
        currentSearchIdToHistoricDtoBuilderMapping.remove(previousJobId);
    }

    void clearPreviousSearch() {
        // Clearing is skipped until showView has captured a UI; it is queued through access, so it
        // may run after this method returns.
        if (currentUI != null) {
            currentUI.access(() -> dataProvider.getItems().clear());
        }
    }

    void clearFilters() {
        dataProvider.clearFilters();
    }

    void navigateToParameter(String parameterCode) {
        elementNavigatorFacade.navigateToParameter(parameterCode);
    }

    void navigateToParameter(Integer parameterId) {
        elementNavigatorFacade.navigateToParameter(parameterId);
    }

    void navigateToFunction(String functionCode) {
        elementNavigatorFacade.navigateToFunction(functionCode);
    }

    void navigateToDomainElement(String fullPath) {
        elementNavigatorFacade.navigateToDomainElement(fullPath);
    }

    void navigateToSandboxType(String typeName) {
        elementNavigatorFacade.navigateToSandboxType(typeName);
    }

    void navigateToSandboxAttribute(String typeName, String attributeName) {
        elementNavigatorFacade.navigateToSandboxAttribute(typeName, attributeName);
    }

    Collection<HistoricGlobalSearchDto> getHistoricSearches() {
        // History is keyed by the user name captured in showView.
        return globalSearchHistory.getHistoricEntries(userName);
    }

    void showHistoricSearch(HistoricGlobalSearchDto historicSearchDto) {
        // Retiring the job first keeps a running search from mixing its entries into the restored
        // list; the stored entries are then queued after the clear issued by
        // setHistoryConfiguration.
        stopCurrentJob();
        setHistoryConfiguration(historicSearchDto.getSearchPhrase(), historicSearchDto.isLikeSearch(), historicSearchDto.getCheckedCategoryToConfigurationMapping(), historicSearchDto.getCategoryToJobStatusMapping());
        currentUI.access(() -> addEntriesToDataProvider(historicSearchDto.getEntries()));
    }

    private void addEntriesToDataProvider(Collection<GlobalSearchEntryDto> entries) {
        for (GlobalSearchEntryDto entry : entries) {
            addEntryToDataProvider(entry);
        }
    }

    private void stopCurrentJob() {
        incrementSearchJobId();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }
}
