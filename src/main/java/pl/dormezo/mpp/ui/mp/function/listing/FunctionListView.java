/*
 * Shows a filterable, lazily loaded grid of functions with a panel of toolbar actions, and keeps
 * the grid's multi-selection in step with the presenter's working set of function codes. Filter
 * changes from the filter component arrive in filterChanged, are kept in propertyToFilterMapping,
 * and are passed to every presenter fetch and count. The data provider re-selects fetched rows
 * whose codes are in the working set, so a selection survives paging and refreshes. Most popup
 * actions (export, extract, region, tags, remove) read their targets from the working set, not
 * from the visible rows, and end by calling refreshViewData.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.MultiSelectionModel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ExportProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.function.imports.FunctionExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationSelectable;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationStyleGenerator;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.ui.tag.manager.SetTagWindow;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.FilesProvider;

/**
 * View for the functions list.
 */
class FunctionListView extends AbstractPanelView
        implements FilterComponentGroup.FilterGroupListener, WorkingSetFilterable, ParametrizationSelectable {
    private static final Logger log = LoggerFactory.getLogger(FunctionListView.class);
    private static final long serialVersionUID = -9196146144480247691L;

    /**
     * Top filter component; it receives this view as its listener and the presenter's working set,
     * and refreshWorkingSet updates its working-set button.
     */
    private FunctionListingFilterComponent filterComponent;

    /**
     * Grid wrapper that holds the column filters; its column ids ("name", "type", "categories",
     * "regionString", "info") are the keys used by updateFilter and filterByTag.
     */
    private FilterGrid<FunctionListingDto> grid;
    /**
     * Popup holding the bulk actions; enableAdditionalActionButtons and
     * disableDemandingWriteRightAdditionalActionButtons address its entries by position.
     */
    private PopupButton additionalActionBtn;
    /**
     * Kept as a field so filterChanged can enable it only while at least one filter is active.
     */
    private Button toDashboardBtn;
    private transient FunctionListPresenter presenter;
    /**
     * Active filters keyed by filter id; the data provider, compareWithExtractEvent and
     * toDashboard all read it, and only filterChanged changes it.
     */
    private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

    /**
     * Order matters: addButtons runs first so additionalActionBtn and toDashboardBtn are set
     * before grid and filter callbacks can use them, and the grid is added with content ratio 1 so
     * it takes the space the filter bar leaves.
     */
    FunctionListView(FunctionListPresenter presenter) {
        super(Messages.message("parametrization.functions"));
        this.presenter = presenter;
        addButtons();
        grid = createGrid();
        filterComponent = new FunctionListingFilterComponent(this, presenter.getWorkingSet());
        filterComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        filterComponent.addStyleName("function-filter");
        addComponent(filterComponent);
        Grid<FunctionListingDto> gridComponent = grid.getGridComponent();
        addComponent(gridComponent);
        setContentRatio(gridComponent, 1);
    }

    /**
     * Builds the multi-select grid and wires styling, selection, columns, filters, row clicks and
     * the lazy data source; a row click opens that function through the presenter.
     */
    private FilterGrid<FunctionListingDto> createGrid() {
        FilterGrid<FunctionListingDto> filterGrid = Grids.nestedHyperonFilterMultiSelectGrid(this);

        Grid<FunctionListingDto> gridComponent = filterGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setStyleGenerator(new ParametrizationStyleGenerator<>());
        configureSelectionMode(filterGrid);
        configureColumns(filterGrid);
        configureFilters(filterGrid);
        gridComponent
                .addItemClickListener(event -> presenter.showFunction(event.getItem()));
        addItems(filterGrid);
        return filterGrid;
    }

    /**
     * The cast relies on the grid being built in multi-select mode by
     * Grids.nestedHyperonFilterMultiSelectGrid. Each selection change adds or removes the affected
     * codes in the working set, then sets the popup entries from the write-access check.
     */
    private void configureSelectionMode(FilterGrid<FunctionListingDto> grid) {
        MultiSelectionModel<FunctionListingDto> selectionModel =
                (MultiSelectionModel<FunctionListingDto>) grid.getGridComponent().getSelectionModel();
        selectionModel.setSelectAllCheckBoxVisibility(MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);
        selectionModel.addMultiSelectionListener(event -> {
            event.getAddedSelection().forEach(dto -> presenter.getWorkingSet().addFunction(dto.getCode()));
            event.getRemovedSelection().forEach(dto -> presenter.getWorkingSet().removeFunction(dto.getCode()));
            if (hasWriteAccessWithSelectedFunctions(event.getAllSelectedItems())) {
                enableAdditionalActionButtons();
            } else {
                disableDemandingWriteRightAdditionalActionButtons();
            }
            // This sets the popup from the grid's selection, but refreshWorkingSet then sets it
            // again from the working set size, which can also count codes that are not on the
            // loaded rows.
            additionalActionBtn.setEnabled(!event.getAllSelectedItems().isEmpty());
            refreshWorkingSet();
        });
    }

    /**
     * Returns true when the presenter reports that nothing is selected. Otherwise it maps every
     * tag name on the selected rows to a TagDto through the presenter, with duplicates collapsing
     * in the Set. Access is granted only if the user has rights to all those tags and also holds
     * the studio modification right.
     */
    private boolean hasWriteAccessWithSelectedFunctions(Set<FunctionListingDto> selectedFunctions) {
        if (presenter.noElementsSelected()) {
            return true;
        }
        Set<TagDto> tags = selectedFunctions.stream()
                .flatMap(dto -> dto.getTags().stream())
                .map(tag -> presenter.getTag(tag))
                .collect(Collectors.toSet());
        return presenter.hasRightsForTags(tags) && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    /**
     * Column ids must match the columnId values in configureFilters and the keys passed to
     * grid.updateFilter; renaming one without the others detaches that filter from its column.
     */
    private void configureColumns(FilterGrid<FunctionListingDto> grid) {
        Grid<FunctionListingDto> gridComponent = grid.getGridComponent();

        gridComponent.addColumn(ParametrizationListingDto::getCode)
                .setId("name")
                .setWidth(450)
                .setCaption(getCaption("parametrization.functions.properties.name"));

        // Sorting by this column orders rows by the natural order of the type value.
        gridComponent.addColumn(FunctionListingDto::getType)
                .setId("type")
                .setComparator(Comparator.comparing(FunctionListingDto::getType)::compare)
                .setWidth(75)
                .setCaption(getCaption("parametrization.functions.properties.type"));

        // Tags are shown as one comma-joined string, so tags ["A", "B"] show as "A,B"; the column
        // cannot be sorted.
        gridComponent.addColumn(ParametrizationListingDto::getTags,
                tags -> String.join(",", tags))
                .setId("categories")
                .setSortable(false)
                .setWidth(90)
                .setCaption(getCaption("parametrization.functions.properties.tags"));

        gridComponent.addColumn(ParametrizationListingDto::getRegion)
                .setId("regionString")
                .setWidth(110)
                .setCaption(getCaption("parametrization.functions.properties.region"));

        gridComponent.addColumn(FunctionListingDto::getDetails)
                .setId("info")
                .setSortable(false)
                .setMinimumWidthFromContent(false)
                .setCaption(getCaption("parametrization.functions.properties.details"));

        // The cell shows the short date string, and the tooltip shows the full timestamp formatted
        // by DateUtil from the same date.
        gridComponent.addColumn(ParametrizationListingDto::getLastModifiedAsString)
                .setId("lastChange")
                .setDescriptionGenerator(
                        dto -> DateUtil.printTimestamp(convertToDate(dto.getLastModified())))
                .setWidth(145)
                .setCaption(getCaption("parametrization.parameters.properties.last-change"));
    }

    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * A LocalDate has no time, so it is taken as midnight of that day in the JVM's default zone
     * before it becomes a Date; the tooltip time therefore always reads as the start of the day.
     */
    private Date convertToDate(LocalDate lastModified) {
        return Date.from(lastModified.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Adds one text filter per column; each caption is the include/exclude message built around a
     * localized filter name, and the "info" filter describes a search in the function body.
     */
    private void configureFilters(FilterGrid<FunctionListingDto> grid) {
        grid.addFilters(
                new FilterConfiguration.Builder().columnId("name")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.code")))
                        .create(),
                new FilterConfiguration.Builder().columnId("type")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.type")))
                        .create(),
                new FilterConfiguration.Builder().columnId("categories")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.tag")))
                        .create(),
                new FilterConfiguration.Builder().columnId("regionString")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.region")))
                        .create(),
                new FilterConfiguration.Builder().columnId("info")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.simple",
                                Messages.message("parametrization.common.filters.functions"),
                                Messages.message("parametrization.common.filters.function.body"))))
                        .create()
        );
    }

    private String createFilterExcludeCaption(String filterType) {
        return Messages.message("parametrization.common.filters.include.exclude",
                Messages.message("parametrization.common.filters.functions"),
                filterType);
    }

    /**
     * Lazy data provider: both callbacks get the same filter values, so the row count matches what
     * fetch can return. After each fetch, every row whose code is in the working set is selected
     * in the grid. That select fires the selection listener, which adds the code again and
     * refreshes the working-set state.
     */
    private void addItems(FilterGrid<FunctionListingDto> grid) {
        Grid<FunctionListingDto> gridComponent = grid.getGridComponent();

        gridComponent.setDataProvider(
                (sortOrders, offset, limit) -> {
                            Collection<FunctionListingDto> fetchedDtos = presenter.fetch(offset, limit, sortOrders,
                                    propertyToFilterMapping.values());
                            Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
                            fetchedDtos.forEach(
                                    (dto -> {
                                        if (functionCodes.contains(dto.getCode())) {
                                            gridComponent.select(dto);
                                        }
                                    })
                            );
                            return fetchedDtos.stream();
                        },
                () -> presenter.countAllEntries(
                        propertyToFilterMapping.values())
        );
    }

    /**
     * The add order is the order of the toolbar buttons; buildButtons must come after all
     * addButton calls.
     */
    private void addButtons() {
        addButton(toDashboardButton());
        addButton(newFunctionButton());
        addButton(importButton());
        addButton(selectFromFileButton());
        addButton(compareWithExtract());
        addButton(additionalActionButton());
        buildButtons();
    }

    /**
     * Starts disabled until something is selected. The entries are added in the order 0 export, 1
     * code export, 2 extract, 3 set region, 4 detach region, 5 tags, 6 remove, and the
     * enable/disable methods depend on this order.
     */
    private Button additionalActionButton() {
        additionalActionBtn = Buttons.additionalPanelBtn(Icon.HAMBURGER);
        additionalActionBtn.setDescription(Messages.message("parametrization.functions.additionalAction"));
        additionalActionBtn.setEnabled(false);
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(exportButton());
        popupLayout.addComponent(exportCodesButton());
        popupLayout.addComponent(extractButton());
        popupLayout.addComponent(setRegionButton());
        popupLayout.addComponent(detachRegionButton());
        popupLayout.addComponent(tagsButton());
        popupLayout.addComponent(removeButton());
        return additionalActionBtn;
    }

    /**
     * Enabled by role here, but enableAdditionalActionButtons and
     * disableDemandingWriteRightAdditionalActionButtons later reset this flag by position.
     */
    private Button removeButton() {
        Button button = Buttons.linkButton(Icon.DELETE, Messages.message("common.remove"));
        button.setDescription(Messages.message("common.remove"));
        button.addClickListener(event -> removeFunctionAction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    private Button tagsButton() {
        Button button = Buttons.linkButton(Icon.TAG, Messages.message("parametrization.tags.manager.button"));
        button.setDescription(
                Messages.message("parametrization.tags.manager.button.tooltip", Messages.message("parametrization.tags.manager.button.tooltip.functions")));
        button.addClickListener(event -> setTagAction());
        return button;
    }

    /**
     * Clears the grid selection while keeping the working set, then opens the tag window for the
     * working set's function ids; a result from the window refreshes the view.
     */
    private void setTagAction() {
        deselectOldFunctions(presenter.getWorkingSet().getFunctionCodes());
        SetTagWindow window = new SetTagWindow(MpElementType.FUNCTION, getSelectedFunctionIds(),
                result -> refreshViewData(),
                presenter.getSetTagFacade());
        window.open();
    }

    /**
     * Ids come from the working set, so they can include functions that are not on the loaded grid
     * rows.
     */
    private List<Integer> getSelectedFunctionIds() {
        return presenter.getWorkingSet().getFunctionIds();
    }

    private Button detachRegionButton() {
        Button button =
                Buttons.linkButton(Icon.DETACH_REGION, Messages.message("parametrization.functions.detachRegion"));
        button.setDescription(Messages.message("parametrization.functions.detachRegion"));
        button.addClickListener(event -> detachRegionAction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    private Button setRegionButton() {
        Button button = Buttons.linkButton(Icon.SET_REGION, Messages.message("parametrization.functions.setRegion"));
        button.setDescription(Messages.message("parametrization.functions.setRegion"));
        button.addClickListener(event -> setRegionAction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    /**
     * Ids and codes are read before the selection is cleared. Rights and region presence are
     * worked out from them, then passed to the region attach flow, whose callback refreshes the
     * view. The view is also refreshed right after the flow is started.
     */
    private void setRegionAction() {
        List<Integer> ids = getSelectedFunctionIds();
        Collection<String> codes = presenter.getWorkingSet().getFunctionCodes();
        deselectOldFunctions(codes);
        boolean hasRights = presenter.hasRightsFor(codes);
        boolean hasRegion = presenter.functionsWithRegion(ids);
        RegionAttachDetachUtil.attachRegionFunction(ids, hasRights, hasRegion,
                presenter.getVersionSelectionService(),
                result -> refreshViewData(),
                presenter.getCurrentProfileCode());
        refreshViewData();
    }

    /**
     * deselectAll fires the selection listener, which removes each deselected code from the
     * working set; adding the given codes back afterwards leaves the working set filled while the
     * grid shows nothing checked.
     */
    private void deselectOldFunctions(Collection<String> codes) {
        grid.getGridComponent().deselectAll();
        codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
    }

    private Button extractButton() {
        Button button =
                Buttons.linkButton(Icon.EXPORT, Messages.message("parametrization.functions.extract.button"));
        button.setDescription(Messages.message("parametrization.functions.extract.button"));
        button.addClickListener(event -> extractAction());
        return button;
    }

    /**
     * The presenter builds the extract processor from the selected ids. Any exception from start
     * is logged and shown as an error notification and not thrown further.
     */
    private void extractAction() {
        FunctionExtractProgressWindow progressBar =
                new FunctionExtractProgressWindow(presenter.getExtractProcessor(getSelectedFunctionIds()),
                        presenter.getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"),
                    Messages.message("parametrization.functions.extract.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private Button exportCodesButton() {
        Button button = Buttons.linkButton(Icon.CODES_EXPORT, Messages.message("common.codesExport"));
        button.setDescription(Messages.message("common.codesExport"));
        button.addClickListener(event -> exportCodesAction());
        return button;
    }

    /**
     * The codes are copied into a list and sorted, so a working set {"b", "a"} is exported as "a"
     * then "b". The TXT export runs with the current security context and "function-codes" as its
     * name.
     */
    private void exportCodesAction() {
        List<String> codes = new ArrayList<>(presenter.getWorkingSet().getFunctionCodes());
        Collections.sort(codes);
        ExportProcessProgressWindow progress = new ExportProcessProgressWindow(
                Messages.message("parametrization.functions.codeExport.title"));
        FilesProvider filesProvider = new CodeProcessor(codes, "function");
        progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(), filesProvider, "function-codes",
                BasicExporter.FileType.TXT));
    }

    private Button exportButton() {
        Button button = Buttons.linkButton(Icon.MASS_EXPORT, Messages.message("common.massExportToXlsx"));
        button.setDescription(Messages.message("common.massExportToXlsx"));
        button.addClickListener(event -> export());
        return button;
    }

    /**
     * Same pattern as extractAction: the exporter window gets the working-set ids and the
     * presenter, and a failure to start becomes an error notification.
     */
    private void export() {
        FunctionExporterProgressWindow progressBar =
                new FunctionExporterProgressWindow(getSelectedFunctionIds(), presenter,
                        presenter.getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"),
                    Messages.message("parametrization.functions.export.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Import is only enabled for users with parameter write and GUI edition rights; the window
     * itself is opened by the presenter.
     */
    private Button importButton() {
        Button button = PanelButtons.createImportButton(
                event -> presenter.showImportWindow());
        button.addStyleName("mpp-button");
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    private Button compareWithExtract() {
        Button button = Buttons.centeredStyledPanelButton(Icon.COMPARE,
                Messages.message("parametrization.common.filters.extract.button"));
        button.setDescription(
                Messages.message("parametrization.common.filters.extract.button.tooltip",
                        Messages.message("parametrization.common.filters.extract.button.tooltip.functions")));
        button.addClickListener(event -> compareWithExtractEvent());
        return button;
    }

    /**
     * The function filter is built from the current grid and component filters, so the comparison
     * with an extract covers only the functions those filters match.
     */
    private void compareWithExtractEvent() {
        FunctionFilter functionFilter = ParamFunctionFilterBuilder.buildFunctionFilter(propertyToFilterMapping.values());
        FunctionExtractImporterProgressWindow importProgress = new FunctionExtractImporterProgressWindow(functionFilter,
                presenter.getCurrentProfileCode(),
                presenter.getMpService(),
                presenter.getExtractImportHandler());
        UI.getCurrent().addWindow(importProgress);
    }

    private Button selectFromFileButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.MARK_FROM_FILE,
                Messages.message("parametrization.functions.selectFromFile"));
        button.setDescription(Messages.message("parametrization.functions.selectFromFile.tooltip"));
        button.addClickListener(event -> markFromFileAction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    /**
     * The import handler is given this view as its ParametrizationSelectable, typed for functions,
     * so a selection made from a file can be applied back here.
     */
    private void markFromFileAction() {
        FromFileSelectorProgressWindow window =
                new FromFileSelectorProgressWindow(new SelectImportHandler(this, SelectImportHandler.HandlerType.FUNCTION));
        UI.getCurrent().addWindow(window);
    }

    private Button newFunctionButton() {
        Button button = PanelButtons.createAddButton(
                event -> presenter.createNewFunction(),
                Messages.message("parametrization.functions.newFun"));
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
        return button;
    }

    /**
     * propertyToFilterMapping is initialized empty when the field is declared, so the button
     * starts disabled; filterChanged enables it once a filter is set.
     */
    private Button toDashboardButton() {
        toDashboardBtn = PanelButtons.createDashboardButton(
                Messages.message("parametrization.functions.dashboard"),
                event -> toDashboard());
        toDashboardBtn.setEnabled(!propertyToFilterMapping.isEmpty());
        return toDashboardBtn;
    }

    /**
     * Saves the current filter state as a non-global filter named after this view: the serializer
     * gets both the filter component and the active property filters, and the organizer parameter
     * goes to the dashboard window.
     */
    private void toDashboard() {
        ParameterFilterDto dto = new ParameterFilterDto();
        dto.setGlobal(false);
        dto.setName(Messages.message("parametrization.functions"));
        dto.setFilter(presenter.getFilterSerializator().serialize(filterComponent, propertyToFilterMapping));

        ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
    }

    /**
     * Clears both filter sources, the top component and the grid's column filters.
     */
    @Override
    public void clearFilters() {
        filterComponent.clearFilters();
        grid.clearFilters();
    }

    /**
     * Order matters: the working set is cleaned and the button states are updated first, then
     * refreshAll re-fetches rows, which re-selects working-set codes, and last the presenter
     * refreshes the work session.
     */
    void refreshViewData() {
        refreshWorkingSet();
        grid.getGridComponent().getDataProvider().refreshAll();
        presenter.refreshWorkSession();
    }

    /**
     * Copies a combined filter into the top component and each grid column filter by column id.
     * Categories and regions are passed as strings built from their included and excluded lists.
     * The included codes are then selected through select, which refreshes the view.
     */
    @Override
    public void updateFilter(ManyParamFunFilter manyParameters) {
        filterComponent.updateFilter(manyParameters);
        grid.updateFilter("name", manyParameters.getParameterName());
        grid.updateFilter("type", manyParameters.getType());
        grid.updateFilter("categories", FilterUtils.getAsString(manyParameters.getIncludedCategories(),
                manyParameters.getExcludedCategories()));
        grid.updateFilter("regionString", FilterUtils.getAsString(manyParameters.getIncludedRegVersions(),
                manyParameters.getExcludedRegVersions()));
        grid.updateFilter("info", manyParameters.getFunctionBody());
        select(manyParameters.getIncludedCodes());
    }

    /**
     * Asks the presenter to drop codes outside the current perspective, then enables the popup
     * only while the working set holds functions; when it is empty, the grid selection is cleared
     * so no stale checkboxes remain.
     */
    private void refreshWorkingSet() {
        presenter.removeFunctionIfNotInCurrentPerspective();
        filterComponent.updateWorkingSetButton(this);
        additionalActionBtn.setEnabled(presenter.getWorkingSet().functionSize() > 0);
        if (presenter.getWorkingSet().functionSize() == 0) {
            grid.getGridComponent().deselectAll();
        }
    }

    /**
     * Cleared filter ids are removed from the map, and the select-all state is reset because the
     * set of matching rows has changed. Updated filters replace entries with the same id. Then the
     * dashboard button is updated and the grid re-queries with the new filters.
     */
    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        if (!event.getClearedFilterIds().isEmpty()) {
            propertyToFilterMapping.keySet().removeAll(event.getClearedFilterIds());
            deselectGlobalCheckbox();
        }
        if (!event.getUpdatedFiltersById().isEmpty()) {
            propertyToFilterMapping.putAll(event.getUpdatedFiltersById());
        }
        toDashboardBtn.setEnabled(!propertyToFilterMapping.isEmpty());
        grid.getGridComponent().getDataProvider().refreshAll();
    }

    /**
     * Deselects everything and reselects the same items, which clears the select-all checkbox and
     * keeps the individual selections; in between, the listener removes those codes from the
     * working set and adds them back.
     */
    private void deselectGlobalCheckbox() {
        MultiSelectionModel<FunctionListingDto> selectionModel =
                (MultiSelectionModel<FunctionListingDto>) grid.getGridComponent().getSelectionModel();
        Set<FunctionListingDto> selectedItems = selectionModel.getSelectedItems();
        selectionModel.deselectAll();
        selectionModel.selectItems(selectedItems.toArray(new FunctionListingDto [0]));
    }

    /**
     * deselectAll fires the selection listener, which removes each deselected code from the
     * working set.
     */
    @Override
    public void removeSelected() {
        grid.getGridComponent().getSelectionModel().deselectAll();
    }

    /**
     * Codes are added to the working set, not to the grid directly; refreshViewData re-fetches,
     * and the data provider checks the matching rows.
     */
    @Override
    public void select(Collection<String> codes) {
        codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
        refreshViewData();
    }

    /**
     * Fetches every entry with no filters and no sort order, using the full count as the limit.
     * The identity map only widens the stream from FunctionListingDto to
     * ParametrizationListingDto.
     */
    @Override
    public Stream<ParametrizationListingDto> getAvailableData() {
        return presenter.fetch(0,
                presenter.countAllEntries(Collections.emptyList()),
                Collections.emptyList(),
                Collections.emptyList()).stream()
                .map(dto -> dto);
    }

    /**
     * Rights are checked against all working-set codes. With rights, a confirmation shows how many
     * functions will be deleted; otherwise only an info dialog opens and nothing is removed.
     */
    private void removeFunctionAction() {
        Set<String> codes = presenter.getWorkingSet().getFunctionCodes();
        if (presenter.hasRightsFor(codes)) {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.deletePopup.title"),
                    Messages.message("parametrization.functions.deletePopup.confirmationDeleteNMethods", codes.size()),
                    result -> processResult(codes, result));
        } else {
            InfoDialogBox.openInfoSmall(Messages.message("parametrization.functions.noRights.title"),
                    Messages.message("parametrization.functions.noRights.msg"));
        }
    }

    /**
     * Runs only on confirmation: it deletes the functions, clears the grid selection (which the
     * listener applies to the working set), and refreshes.
     */
    private void processResult(Set<String> codes, boolean result) {
        if (result) {
            presenter.deleteFunctions(codes);
            grid.getGridComponent().getSelectionModel().deselectAll();
            refreshViewData();
        }
    }

    /**
     * Rights are checked before the selection is cleared; deselectOldFunctions keeps the codes in
     * the working set, so handleResult can still read their ids.
     */
    private void detachRegionAction() {
        Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
        boolean hasRights = presenter.hasRightsFor(functionCodes);
        deselectOldFunctions(functionCodes);
        if (hasRights) {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("parametrization.functions.detachRegion.dialog.title"),
                    Messages.message("parametrization.functions.detachManyRegions.dialog.msg"),
                    this::handleResult);
        } else {
            InfoDialogBox.openInfoSmall(Messages.message("parametrization.functions.noRights.title"),
                    Messages.message("parametrization.functions.noRights.msg"));
        }

    }

    /**
     * On confirmation, detaching runs in a progress window whose handler is
     * processResult(boolean). The process needs the security context, so when it is null only a
     * notification is shown and nothing is detached.
     */
    public void handleResult(boolean result) {
        if (result) {
            ProcessProgressWindow progress =
                    new ProcessProgressWindow(Messages.message("parametrization.functions.detachRegion.dialog.title"))
                            .withHandler(this::processResult);
            SecurityContext sc = SecurityHelper.getSecurityContext();
            if (sc == null) {
                Notification.show(Messages.message("common.authorization.problem"));
                return;
            }
            progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), getSelectedFunctionIds()));
        }
    }

    /**
     * false means no function had a region detached, so a warning is shown; the view is refreshed
     * in both cases.
     */
    private void processResult(boolean result) {
        if (!result) {
            Notification.show(Messages.message("parametrization.functions.detachManyRegions.noFunction"),
                    Notification.Type.WARNING_MESSAGE);
        }
        refreshViewData();
    }

    /**
     * Clears only the grid's column filters, not the top component, then filters the categories
     * column by the tag name.
     */
    void filterByTag(TagDto tag) {
        grid.clearFilters();
        grid.updateFilter("categories", tag.getName());
    }

    /**
     * Every popup entry is enabled first, then set region (3), detach region (4) and remove (6)
     * are set back from the role check; export, code export, extract and tags stay enabled.
     */
    private void enableAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();

        // Turns on every popup entry, except those that the role check keeps disabled.
        for (Component component : layout) {
            component.setEnabled(true);
        }
        boolean writeRights = UserRoleChecker.hasAnyParamWriteAndGuiEditionRights();
        layout.getComponent(3).setEnabled(writeRights);
        layout.getComponent(4).setEnabled(writeRights);
        layout.getComponent(6).setEnabled(writeRights);
    }

    /**
     * Disables set region, detach region, tags and remove (3 to 6); export, code export and
     * extract (0 to 2) stay as they are.
     */
    private void disableDemandingWriteRightAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();

        layout.getComponent(3).setEnabled(false);
        layout.getComponent(4).setEnabled(false);
        layout.getComponent(5).setEnabled(false);
        layout.getComponent(6).setEnabled(false);
    }

    /**
     * Background detach task for the given function ids; it keeps its own reference to the
     * progress window so postProcess can set the result and close it.
     */
    class DetachRegionProcess extends AbstractProcess {

        private List<Integer> ids;
        private ProcessProgressWindow window;
        /**
         * Number of functions detached, as returned by the presenter; postProcess turns it into
         * the window result.
         */
        private int howMany;

        DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui,
                List<Integer> ids) {
            super(regionDetachProgressWindow, sc, ui);
            this.window = regionDetachProgressWindow;
            this.ids = ids;
        }

        @Override
        protected void preProcess() {
            // nothing to do
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The presenter reports progress through the listener and returns how many functions
            // were detached.
            howMany = presenter.detachRegionFromFunctions(ids, listener);
        }

        /**
         * The result is set before the window closes, so any value above zero reports success. The
         * close changes UI state, so it runs while holding this view's session lock. The unlock is
         * in finally, so the lock is released even if close throws, and the work session is
         * refreshed after it.
         */
        @Override
        protected void postProcess() {
            window.setResult(howMany > 0);
            VaadinSession session = FunctionListView.this.getUI().getSession();
            session.getLockInstance().lock();
            try {
                window.close();
            } finally {
                session.getLockInstance().unlock();
                presenter.refreshWorkSession();
            }
        }
    }
}
