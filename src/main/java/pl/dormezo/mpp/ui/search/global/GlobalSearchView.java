/*
 * Builds the global search screen: a phrase field, a partial-match ("like") check box and a
 * category/element check box panel start a search through the presenter, and the results are shown
 * in a filterable grid. Searching first validates the input, resets the status icons and grid
 * filters, turns on UI polling and marks each checked category LOADING, then hands the phrase, the
 * flag, the checked categories with their elements and the extra element settings to the
 * presenter. The presenter reports back through the package-private methods, which set
 * per-category CORRECT, WARNING or ERROR states and can stop polling. Clicking a row navigates by
 * category through a lookup table, and history entries can restore an earlier search's settings
 * and statuses.
 */
package pl.dormezo.mpp.ui.search.global;

import com.google.common.collect.ImmutableMap;
import com.vaadin.data.Binder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.AbstractFilterComponent;
import pl.dormezo.mpp.ui.filter.component.ComboBoxFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.search.global.component.GlobalSearchCategoryCheckBoxPanel;
import pl.dormezo.mpp.ui.search.global.component.HistoricSearchesPopUp;

/**
 * Global search panel view.
 *
 */
public class GlobalSearchView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchView.class);
    private static final long serialVersionUID = 9140391283475422160L;
    /**
     * Poll interval in milliseconds handed to the UI while a search runs, so the browser asks the
     * server for updates every half second.
     */
    private static final int POLLING_INTERVAL = 500;
    /**
     * Vaadin treats a negative poll interval as polling disabled.
     */
    private static final int POLLING_INTERVAL_VALUE_TO_DISABLE_POLLING = -1;
    private static final int SEARCH_DETAILS_WIDTH = 300;
    /**
     * Every category except PARAMETER_MATRIX; these are the categories offered by the check box
     * panel and the ones checked by default in setInitialState.
     */
    private static final Set<GlobalSearchCategory> GLOBAL_SEARCH_CATEGORIES =
            EnumSet.complementOf(EnumSet.of(GlobalSearchCategory.PARAMETER_MATRIX));

    /**
     * Column ids are shared by the column definitions, the filter configurations and the lookups
     * in createFilter and updateFilterDependencies, so the same string must be used in all of
     * them.
     */
    private static final String CATEGORY_COLUMN_ID = "category";
    private static final String ELEMENT_COLUMN_ID = "element";
    private static final String NAME_COLUMN_ID = "name";

    /**
     * Maps each category to the action run when one of its result rows is clicked; itemClick
     * throws for any category not listed here. It is built during field initialisation, before the
     * constructor assigns presenter, which works because the lambdas read presenter only when they
     * are invoked.
     */
    private final transient Map<GlobalSearchCategory, Consumer<GlobalSearchEntryDto.EntryNameWrapper>>
            mapWithNavigationPathsAfterClickRow = createMapWithNavigationPaths();

    private transient GlobalSearchPresenter presenter;
    private TextField searchTextField;
    /**
     * Used only for validation: the required rule on the search field makes binder.validate() fail
     * when the field is empty.
     */
    private Binder<StringHolder> binder = new Binder<>();
    private CheckBox likeSearchCheckBox;
    private GlobalSearchCategoryCheckBoxPanel categoryCheckBoxPanel;
    private FilterGrid<GlobalSearchEntryDto> grid;
    private ListDataProvider<GlobalSearchEntryDto> dataProvider;

    /**
     * Creates global search panel.
     *
     * @param globalSearchPresenter global search presenter
     */
    GlobalSearchView(GlobalSearchPresenter globalSearchPresenter) {
        // The panel title comes from the message bundle.
        super(Messages.message("global.search.title"));
        setSizeFull();
        // presenter must be set before createGrid runs, because createGrid takes the data provider
        // from it.
        presenter = globalSearchPresenter;
        addBarButtons();
        grid = createGrid();
        // createView builds another grid through createGrid and stores it in grid, so the field
        // and dataProvider end up referring to the grid that is placed in the layout.
        createView();
    }

    private void addBarButtons() {
        Button previousFindingsButton = createPreviousFindingsButton();
        addButton(previousFindingsButton);
        buildButtons();
    }

    private Button createPreviousFindingsButton() {
        final Button button = Buttons.panelButton(
                Messages.message("global.search.show.previous.finding"),
                Icon.SORTING);
        // The history is fetched on each click, so the pop-up lists whatever the presenter holds
        // at that moment.
        button.addClickListener(event ->
                showHistoryPopup(presenter.getHistoricSearches()));
        return button;
    }

    private void createView() {
        VerticalLayout mainLayout = Layouts.verticalLayoutWithoutMargin();
        mainLayout.setSizeFull();
        mainLayout.addComponent(createSearchDetailsSection());
        // This grid replaces the one stored by the constructor and is the one that is added to the
        // layout and used for filtering.
        grid = createGrid();
        Grid<GlobalSearchEntryDto> gridComponent = grid.getGridComponent();
        mainLayout.addComponent(gridComponent);
        // An expand ratio of 1 gives the grid all the vertical space left under the search
        // section.
        mainLayout.setExpandRatio(gridComponent, 1.0f);
        addComponent(mainLayout);
    }

    private Layout createSearchDetailsSection() {
        HorizontalLayout searchDetailsRowLayout = createRowLayout();

        searchDetailsRowLayout.addComponent(createSearchPhrasePanel());
        categoryCheckBoxPanel = new GlobalSearchCategoryCheckBoxPanel(GLOBAL_SEARCH_CATEGORIES);
        searchDetailsRowLayout.addComponent(categoryCheckBoxPanel);
        // The check box panel takes the width between the fixed 300 px phrase panel and the 100 px
        // search button.
        searchDetailsRowLayout.setExpandRatio(categoryCheckBoxPanel, 1.0f);

        Button searchButton = createSearchButton();
        searchDetailsRowLayout.addComponent(searchButton);
        return searchDetailsRowLayout;
    }

    private HorizontalLayout createRowLayout() {
        HorizontalLayout searchDetailsRowLayout = new HorizontalLayout();
        searchDetailsRowLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchDetailsRowLayout.setHeightUndefined();
        return searchDetailsRowLayout;
    }

    private VerticalLayout createSearchPhrasePanel() {
        VerticalLayout detailsLayout = createSearchPhraseLayout();

        searchTextField = createSearchTextField();
        detailsLayout.addComponent(searchTextField);

        likeSearchCheckBox = createLikeSearchCheckBox();
        detailsLayout.addComponent(likeSearchCheckBox);

        return detailsLayout;
    }

    private VerticalLayout createSearchPhraseLayout() {
        VerticalLayout detailsLayout = new VerticalLayout();
        detailsLayout.setWidth(SEARCH_DETAILS_WIDTH, Sizeable.Unit.PIXELS);
        return detailsLayout;
    }

    private TextField createSearchTextField() {
        TextField tf = new TextField();
        tf.setWidth(100, Sizeable.Unit.PERCENTAGE);
        tf.setId("searchPhraseTextField");
        tf.setPlaceholder(Messages.message("global.search.textField.caption"));

        // asRequired shows the message from the bundle when the field is empty, and it makes
        // validateTextField return false so no search starts.
        binder.forField(tf)
                .asRequired(Messages.message("global.search.textField.validation.empty.value"))
                .bind(StringHolder::getBinderForTextField, StringHolder::setBinderForTextField);
        // Enter in the field starts a search, the same as the search button.
        tf.addShortcutListener(createShortcutListener());
        return tf;
    }

    private ShortcutListener createShortcutListener() {
        return new ShortcutListener("enter action", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                // The id check limits the shortcut to the phrase field, so Enter pressed with
                // another component as the target does not start a search.
                if (target instanceof TextField && Objects.equals(((TextField) target).getId(), "searchPhraseTextField")) {
                    search();
                }
            }
        };
    }

    private CheckBox createLikeSearchCheckBox() {
        CheckBox likeSearchBox = new CheckBox(Messages.message("global.search.likeSearch.checkbox.caption"));
        // Partial matching is on by default; setInitialState sets it back to true as well.
        likeSearchBox.setValue(true);
        return likeSearchBox;
    }

    private Button createSearchButton() {
        Button button = Buttons.styledButton(Messages.message("global.search.search.button.caption"));
        button.setWidth(100, Sizeable.Unit.PIXELS);
        button.addClickListener(event -> search());
        return button;
    }

    /**
     * The steps run in a fixed order: validate, reset the components and turn on polling, read the
     * inputs, mark the checked categories LOADING, then call the presenter. isSearchJobFinished
     * depends on the LOADING marks made here.
     */
    private void search() {
        if (validateTextField()) {
            prepareComponentsForNewSearch();

            Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> checkedElementsAdditionalConfig =
                    categoryCheckBoxPanel.getCheckedElementsAdditionalConfig();

            Map<CategoryConfiguration.AdditionalConfigKey, Object> paramMatrixSearchConfig =
                    checkedElementsAdditionalConfig.get(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE);
            // A blank parameter code in the matrix cell-value settings only brings up an
            // information notification; the search still goes ahead.
            if (!Objects.isNull(paramMatrixSearchConfig))
                if (isParameterCodeEmpty(paramMatrixSearchConfig)) {
                    Notification.show(Messages.message("global.search.element.additional.config.parameter.matrix.parameter.code.confirm.dialog"), Notification.Type.HUMANIZED_MESSAGE);
                }

            String searchValue = searchTextField.getValue();
            boolean likeSearch = likeSearchCheckBox.getValue();

            // Each checked category shows a loading icon until the presenter reports its end
            // through showCategoryJobEnd, searchCategoryEndedWithWarning or showCategoryJobError.
            for (GlobalSearchCategory checkedCategory : categoryCheckBoxPanel.getCheckedCategories()) {
                categoryCheckBoxPanel.setJobStatus(checkedCategory, JobStatus.LOADING);
            }

            presenter.search(
                    searchValue,
                    likeSearch,
                    categoryCheckBoxPanel.getCheckedCategoriesWithCheckedElements(),
                    checkedElementsAdditionalConfig);
        }
    }

    private boolean isParameterCodeEmpty(Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigKeyObjectMap) {
        // String.valueOf turns the stored value into text so StringUtils.isBlank can test it; an
        // empty or whitespace-only code counts as empty.
        String parameterCode = String.valueOf(additionalConfigKeyObjectMap
                .get(CategoryConfiguration.AdditionalConfigKey.PARAMETER_CODE));
        return StringUtils.isBlank(parameterCode);
    }

    private void prepareComponentsForNewSearch() {
        // Status icons and grid filters from the last search are cleared first, so old results
        // cannot be mixed up with the new run.
        categoryCheckBoxPanel.resetJobStatusIcons();
        grid.clearFilters();
        presenter.prepareForNewSearch();
        // Polling stays on until stopPolling is called.
        setPolling(POLLING_INTERVAL);
    }

    private void clearFilters() {
        presenter.clearFilters();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        clearFilters();
        // A new predicate replaces the provider's filter; it reads the current filter values each
        // time a row is tested.
        dataProvider.setFilter(dto -> createFilter(dto));
    }

    private boolean createFilter(GlobalSearchEntryDto dto) {
        GlobalSearchCategory category = (GlobalSearchCategory) grid.getFilterValue(CATEGORY_COLUMN_ID);
        GlobalSearchElement element = (GlobalSearchElement) grid.getFilterValue(ELEMENT_COLUMN_ID);
        // A missing name filter becomes the empty string, and every string contains the empty
        // string, so no name filter lets all rows through.
        String name = ObjectUtils.defaultIfNull(grid.getFilterValue(NAME_COLUMN_ID), StringUtils.EMPTY);
        return checkConditionToSetFiltersOnColumns(dto, category, element, name);
    }

    private boolean checkConditionToSetFiltersOnColumns(GlobalSearchEntryDto dto,
                                                        GlobalSearchCategory category,
                                                        GlobalSearchElement element,
                                                        String name) {
        // A null category or element filter means that column is not filtered. For example,
        // category FUNCTION with no element filter and name "ab" keeps only FUNCTION rows whose
        // element name contains "ab".
        boolean categoryCondition = category == null || Objects.equals(dto.getCategory(), category);
        boolean elementCondition = element == null || Objects.equals(dto.getElement(), element);
        // contains is case-sensitive, so the name filter "Ab" does not match "abc".
        boolean nameCondition = dto.getElementName().contains(name);

        return categoryCondition && elementCondition && nameCondition;
    }

    private void setPolling(int pollInterval) {
        // Sends the interval to the UI this view is attached to.
        getUI().setPollInterval(pollInterval);
    }

    void stopPolling() {
        setPolling(POLLING_INTERVAL_VALUE_TO_DISABLE_POLLING);
    }

    private boolean validateTextField() {
        // Both the required phrase and, where it applies, the parameter matrix cell value have to
        // pass before a search starts.
        return binder.validate().isOk() && validateParameterMatrixCellValue();
    }

    private boolean validateParameterMatrixCellValue() {
        // The cell value is checked only when the PARAMETER_MATRIX category is checked; otherwise
        // this rule passes.
        boolean matrixNotChecked = !categoryCheckBoxPanel.getCheckedCategories().contains(GlobalSearchCategory.PARAMETER_MATRIX);
        return matrixNotChecked || validateCellValueInFoundElement(GlobalSearchCategory.PARAMETER_MATRIX);
    }

    private boolean validateCellValueInFoundElement(GlobalSearchCategory category) {
        // The panel validates the cell-value field only when PARAMETER_MATRIX_CELL_VALUE is among
        // the elements that have extra settings; if it is absent, the check passes.
        for (GlobalSearchElement element : categoryCheckBoxPanel.getCheckedElementsAdditionalConfig().keySet()) {
            if (element.equals(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)) {
                return categoryCheckBoxPanel.validateCellValueTextField(category, element);
            }
        }
        return true;
    }

    void refreshBinders() {
        if (binder.validate().hasErrors())
            searchTextField.setComponentError(null);
        // Only the PARAMETER_MATRIX category's cell-value field is refreshed, and only when it is
        // checked.
        refreshCellValueTextField();
    }

    private void refreshCellValueTextField() {
        for (GlobalSearchCategory category : categoryCheckBoxPanel.getCheckedCategories()) {
            if (category.equals(GlobalSearchCategory.PARAMETER_MATRIX))
                refreshCellValueInFoundElement(category);
        }
    }

    private void refreshCellValueInFoundElement(GlobalSearchCategory category) {
        // Only the PARAMETER_MATRIX_CELL_VALUE element has a cell-value field to refresh.
        for (GlobalSearchElement element : categoryCheckBoxPanel.getCheckedElementsAdditionalConfig().keySet()) {
            if (element.equals(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE))
                categoryCheckBoxPanel.refreshCellValueTextField(category, element);
        }
    }

    private FilterGrid<GlobalSearchEntryDto> createGrid() {
        // The grid is passed this view, and filter changes come back through filterChanged.
        FilterGrid<GlobalSearchEntryDto> filteredGrid = Grids.nestedHyperonFilterGrid(this);
        Grid<GlobalSearchEntryDto> gridComponent = filteredGrid.getGridComponent();
        gridComponent.setSizeFull();

        // The grid shows the presenter's list provider, so the rows come from the presenter's
        // collection and filter sets a predicate on that same provider.
        dataProvider = presenter.getDataProvider();
        gridComponent.setDataProvider(dataProvider);
        // Selection is off, and a row click only triggers navigation through itemClick.
        gridComponent.setSelectionMode(Grid.SelectionMode.NONE);

        configureColumns(filteredGrid);
        configureFilters(filteredGrid);

        gridComponent.addItemClickListener(this::itemClick);
        return filteredGrid;
    }

    private void configureColumns(FilterGrid<GlobalSearchEntryDto> grid) {
        Grid<GlobalSearchEntryDto> gridComponent = grid.getGridComponent();

        // The category enum name is lower-cased to build the message key, e.g. FUNCTION gives
        // "global.search.category.function"; the filter captions use the same keys.
        gridComponent.addColumn(dto ->
                Messages.message("global.search.category." + dto.getCategory().toString().toLowerCase()))
                .setId(CATEGORY_COLUMN_ID)
                .setCaption(getCaption("global.search.job.table.column.tag.caption"))
                .setWidth(210);

        gridComponent.addColumn(dto ->
                Messages.message("global.search.element." + dto.getElement().toString().toLowerCase()))
                .setId(ELEMENT_COLUMN_ID)
                .setCaption(getCaption("global.search.job.table.column.element.caption"))
                .setWidth(200);

        // The name column is the one that the text filter in createFilter matches against through
        // getElementName.
        gridComponent.addColumn(new SearchEntryNameProvider())
                .setId(NAME_COLUMN_ID)
                .setCaption(getCaption("global.search.job.table.column.name.caption"))
                .setExpandRatio(1);

        // The count and value columns have no id, so no filter is attached to them.
        gridComponent.addColumn(dto -> dto.getMatchesCount())
                .setCaption(getCaption("global.search.job.table.column.count.caption"))
                .setWidth(100);

        gridComponent.addColumn(dto -> dto.getValue())
                .setCaption(getCaption("global.search.job.table.column.value.caption"))
                .setExpandRatio(2);
    }

    /**
     * All column headers are shown in upper case.
     */
    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    private void configureFilters(FilterGrid<GlobalSearchEntryDto> grid) {
        // The category and element filters are combo boxes listing every enum value, and the name
        // filter is the plain filter configuration; their column ids tie each filter to its
        // column.
        grid.addFilters(new ComboBoxFilterConfiguration.Builder<GlobalSearchCategory>()
                        .captionGenerator(item -> Messages.message("global.search.category." + item.toString().toLowerCase()))
                        .values(Arrays.asList(GlobalSearchCategory.values()))
                        .columnId(CATEGORY_COLUMN_ID)
                        .create(),
                new ComboBoxFilterConfiguration.Builder<GlobalSearchElement>()
                        .captionGenerator(item -> Messages.message("global.search.element." + item.toString().toLowerCase()))
                        .values(Arrays.asList(GlobalSearchElement.values()))
                        .columnId(ELEMENT_COLUMN_ID)
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId(NAME_COLUMN_ID)
                        .create());
        // Lets a change to the category filter narrow the choices in the element filter.
        grid.setFieldDependencyUpdater(this::updateFilterDependencies);
    }

    private void updateFilterDependencies(Set<String> changedFieldIds,
                                          Map<String, AbstractFilterComponent<?, ?>> componentsByFieldId) {
        // Only a change to the category filter affects the element filter; other changes leave it
        // as it is.
        if (changedFieldIds.contains(CATEGORY_COLUMN_ID)) {
            @SuppressWarnings("unchecked")
            ComboBoxFilterComponent<GlobalSearchElement> elementFilter =
                    (ComboBoxFilterComponent<GlobalSearchElement>) componentsByFieldId.get(ELEMENT_COLUMN_ID);
            GlobalSearchCategory newCategory = (GlobalSearchCategory) grid.getFilterValue(CATEGORY_COLUMN_ID);
            if (newCategory == null) {
                // With no category chosen, every element is offered again.
                elementFilter.setItems(GlobalSearchElement.values());
            } else {
                elementFilter.setItems(newCategory.getSearchElements());
                // An element that does not belong to the new category is cleared. For example, an
                // element chosen under PARAMETER stays only if it is also among FUNCTION's search
                // elements when the category changes to FUNCTION.
                if (elementNotInCategory(elementFilter.getFilterValue(), newCategory))
                    elementFilter.clearFilterValue();
            }
        }
    }

    private boolean elementNotInCategory(GlobalSearchElement element, GlobalSearchCategory category) {
        // A null element is treated as not in the category, so calling clearFilterValue on an
        // empty filter is harmless here.
        return !ArrayUtils.contains(category.getSearchElements(), element);
    }

    void showCategoryJobEnd(GlobalSearchCategory category, int entriesFound) {
        // The found-entries count is put into the status message shown for that category.
        categoryCheckBoxPanel.endJob(category, JobStatus.CORRECT,
                Messages.message("global.search.job.entries.found", entriesFound));
    }

    void showJobError(String errorMessage) {
        // An error that is not tied to one category is shown on every checked category.
        for (GlobalSearchCategory category : categoryCheckBoxPanel.getCheckedCategories()) {
            showCategoryJobError(category, errorMessage);
        }
    }

    void showCategoryJobError(GlobalSearchCategory category, String errorMessage) {
        categoryCheckBoxPanel.endJob(category, JobStatus.ERROR, errorMessage);
    }

    void searchCategoryEndedWithWarning(GlobalSearchCategory category, int limit) {
        // The WARNING status text includes the limit that was reached.
        categoryCheckBoxPanel.endJob(category, JobStatus.WARNING,
                Messages.message("global.search.job.limit.exceeded", limit));
    }

    /**
     * Restores defaults: empty phrase, partial matching on, the default categories checked, no
     * filters or statuses, and the presenter's previous search dropped.
     */
    void setInitialState() {
        clearSearchPhrase();
        setLikeSearch(true);
        markInitialCategoriesChecked();
        clearFilters();
        resetJobStatuses();
        presenter.clearPreviousSearch();
    }

    /**
     * Loads a saved search's settings into the components, for example a history entry.
     */
    void setCustomConfiguration(String searchPhrase,
                                Boolean likeSearch,
                                Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping,
                                Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        setSearchPhrase(searchPhrase);
        setLikeSearch(likeSearch);
        clearFilters();
        setCategoryCustomConfiguration(categoryToConfigurationMapping);
        // Without saved statuses the icons are reset; otherwise each saved status and its
        // description are shown again.
        if (categoryToJobStatusMapping == null)
            resetJobStatuses();
        else
            setJobStatuses(categoryToJobStatusMapping);
    }

    private void setCategoryCustomConfiguration(
            Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping) {
        // Every enum value is visited, so a category missing from the map is unchecked; the map
        // therefore must not be null.
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            if (categoryToConfigurationMapping.containsKey(category)) {
                CategoryConfiguration categoryConfiguration = categoryToConfigurationMapping.get(category);

                Collection<GlobalSearchElement> searchElements = categoryConfiguration.getSearchElements();
                categoryCheckBoxPanel.markElementsAsChecked(category, searchElements);

                for (GlobalSearchElement element : searchElements) {
                    // Extra settings are copied only for elements whose saved configuration has
                    // them; the others keep what the panel already holds.
                    if (categoryConfiguration.containsAdditionalConfig(element)) {
                        categoryCheckBoxPanel.setElementAdditionalConfigValues(category,
                                element, categoryConfiguration.getAdditionalConfigAsMap(element));
                    }
                }
            } else {
                categoryCheckBoxPanel.markCategoryAsUnchecked(category);
            }
        }
    }

    private void markInitialCategoriesChecked() {
        // All categories are reset before the defaults are checked, so no earlier choice remains.
        categoryCheckBoxPanel.resetAllCategories();
        categoryCheckBoxPanel.markCategoriesAsChecked(GLOBAL_SEARCH_CATEGORIES);
    }

    private void setSearchPhrase(String searchPhrase) {
        searchTextField.setValue(searchPhrase);
    }

    private void clearSearchPhrase() {
        searchTextField.clear();
    }

    String getSearchPhrase() {
        return searchTextField.getValue();
    }

    private void setLikeSearch(boolean value) {
        likeSearchCheckBox.setValue(value);
    }

    private void resetJobStatuses() {
        categoryCheckBoxPanel.resetJobStatusIcons();
    }

    boolean isLikeSearch() {
        return likeSearchCheckBox.getValue();
    }

    private void setJobStatuses(Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        // Only categories present in the map get a status; the others keep what they had.
        categoryToJobStatusMapping.forEach((key, value) ->
                categoryCheckBoxPanel.setJobStatus(key, value.getJobStatus(), value.getDescription()));
    }

    Map<GlobalSearchCategory, Collection<GlobalSearchElement>> getCheckedCategoriesWithCorrespondingElements() {
        return categoryCheckBoxPanel.getCheckedCategoriesWithCheckedElements();
    }

    Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(GlobalSearchCategory category,
                                                                                     GlobalSearchElement element) {
        return categoryCheckBoxPanel.getAdditionalConfigValues(category, element);
    }

    private void showHistoryPopup(Collection<HistoricGlobalSearchDto> historicSearches) {
        HistoricSearchesPopUp searchesPopup = new HistoricSearchesPopUp(this, historicSearches);
        searchesPopup.open();
    }

    public boolean isSearchJobFinished() {
        // True when no category is LOADING, which includes the case where the panel reports no
        // statuses at all.
        return categoryCheckBoxPanel.getJobStatuses().entrySet()
                .stream()
                .noneMatch(entry -> entry.getValue().getJobStatus() == JobStatus.LOADING);
    }

    public void showHistoricEntry(HistoricGlobalSearchDto historicSearch) {
        presenter.showHistoricSearch(historicSearch);
    }

    Map<GlobalSearchCategory, JobStatusDto> getJobStatuses() {
        return categoryCheckBoxPanel.getJobStatuses();
    }

    private Map<GlobalSearchCategory, Consumer<GlobalSearchEntryDto.EntryNameWrapper>> createMapWithNavigationPaths() {
        // Parameter matrix rows navigate by the Integer stored as additional info, while parameter
        // and function rows navigate by the entry name. Domain rows do nothing, and context rows
        // depend on the element.
        return ImmutableMap.of(
                GlobalSearchCategory.PARAMETER_MATRIX, (Consumer<GlobalSearchEntryDto.EntryNameWrapper>)
                        (entryNameWrapper) -> presenter.navigateToParameter((Integer) entryNameWrapper.getAdditionalInfo()),
                GlobalSearchCategory.PARAMETER, (Consumer<GlobalSearchEntryDto.EntryNameWrapper>)
                        (entryNameWrapper) -> presenter.navigateToParameter(entryNameWrapper.getName()),
                GlobalSearchCategory.FUNCTION, (Consumer<GlobalSearchEntryDto.EntryNameWrapper>)
                        (entryNameWrapper) -> presenter.navigateToFunction(entryNameWrapper.getName()),
                GlobalSearchCategory.DOMAIN, (Consumer<GlobalSearchEntryDto.EntryNameWrapper>)
                        this::navigateToDomainPath,
                GlobalSearchCategory.CONTEXT, (Consumer<GlobalSearchEntryDto.EntryNameWrapper>)
                        this::navigateToContextPath);
    }

    private void navigateToDomainPath(GlobalSearchEntryDto.EntryNameWrapper entryNameWrapper) {
        // navigation to domain entries is not supported
    }

    private void navigateToContextPath(GlobalSearchEntryDto.EntryNameWrapper entryNameWrapper) {
        // Context attribute rows need the String in additional info together with the name; any
        // other context element goes to the sandbox type named by the entry.
        if (GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME == entryNameWrapper.getSearchElement())
            presenter.navigateToSandboxAttribute((String) entryNameWrapper.getAdditionalInfo(), entryNameWrapper.getName());
        else
            presenter.navigateToSandboxType(entryNameWrapper.getName());
    }

    private void itemClick(Grid.ItemClick<GlobalSearchEntryDto> event) {
        GlobalSearchEntryDto item = event.getItem();
        GlobalSearchEntryDto.EntryNameWrapper nameWrapper = item.getNameWrapper();
        GlobalSearchCategory category = item.getCategory();

        // A category with no navigation action, such as one added to the enum later, throws
        // instead of being silently ignored.
        if (mapWithNavigationPathsAfterClickRow.get(category) != null)
            mapWithNavigationPathsAfterClickRow.get(category).accept(nameWrapper);
        else
            throw new UnsupportedOperationException("not implemented category:" + category);
    }

    /**
     * Bean type for the binder; it exists only so the required rule on the phrase field can be
     * bound.
     */
    private static class StringHolder {
        private String binderForTextField;

        public String getBinderForTextField() {
            return binderForTextField;
        }

        public void setBinderForTextField(String binderForTextField) {
            this.binderForTextField = binderForTextField;
        }
    }
}
