/*
 * Shows the parameter listing as a filterable multi-select grid whose selection is mirrored into
 * the presenter's working set, with toolbar and popup actions that operate on that working set.
 * The grid pulls rows lazily through a callback data provider that passes offset, limit, sort
 * orders and the active column filters held in propertyToFilterMapping to the presenter. Filter
 * callbacks update that map and refresh the provider. Each fetch re-selects rows whose codes are
 * in the working set, so selections survive paging and refreshes. Actions that change data then
 * refresh both the grid and the working set.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.ui.component.dialog.ExportProcessProgressWindow;
import pl.dormezo.hyperon.ui.util.ProcessProgressWindow;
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
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.category.manager.CategoriesManagerWindow;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.ParameterListingFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationSelectable;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationStyleGenerator;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.FilesProvider;

/**
 * Receives column filter callbacks, outside filter updates and selection-by-codes requests, all of
 * which go through the grid and the presenter's working set.
 */
class ParameterView extends AbstractPanelView implements ListingFilterable, WorkingSetFilterable, ParametrizationSelectable {

    private static final Logger log = LoggerFactory.getLogger(ParameterView.class);
    private static final long serialVersionUID = 4139596536232350541L;
    /**
     * Excluded from Java serialization of the view, like the filter map below.
     */
    private transient ParameterPresenter presenter;
    private FilterGrid<ParameterListingDto> grid;
    /**
     * Popup whose content layout holds seven action buttons in a fixed order;
     * disableDemandingWriteRightAdditionalActionButtons depends on that order by index.
     */
    private PopupButton additionalActionBtn;
    private ParameterListingFilterComponent filterComponent;
    /**
     * Enabled only while at least one column filter is stored in propertyToFilterMapping.
     */
    private Button toDashboardButton;

    /**
     * Maps a column id to its active filter. Putting the same id again replaces the earlier
     * filter. The values feed fetch and count, the extract comparison filter and the dashboard
     * serialization.
     */
    private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

    /**
     * Buttons are built first, so additionalActionBtn and toDashboardButton already exist before
     * any selection or filter callback touches them.
     */
    ParameterView(ParameterPresenter presenter) {
        super(Messages.message("parametrization.parameters.title"));
        this.presenter = presenter;

        addButtons();
        grid = createGrid();
        filterComponent = new ParameterListingFilterComponent(this, presenter.getWorkingSet());
        filterComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        filterComponent.addStyleName("parameter-filter");
        addComponent(filterComponent);

        addComponent(grid.getGridComponent());
        // A ratio of 1 gives the grid all vertical space left over after the filter component.
        setContentRatio(grid.getGridComponent(), 1f);
    }

    /**
     * Columns must be configured before filters, because each filter is attached by the column id
     * set in configureColumns. The data provider is attached last, once selection, columns and
     * filters are in place.
     */
    private FilterGrid<ParameterListingDto> createGrid() {
        FilterGrid<ParameterListingDto> grid = Grids.nestedHyperonFilterMultiSelectGrid(this);

        grid.getGridComponent().setSizeFull();
        grid.getGridComponent().setStyleGenerator(new ParametrizationStyleGenerator<>());

        configureSelectionMode(grid);
        configureColumns(grid.getGridComponent());
        configureFilters(grid);

        // Clicking a row opens that parameter.
        grid.getGridComponent().addItemClickListener(event ->
                presenter.showParameter(event.getItem())
        );
        addItems(grid.getGridComponent());

        return grid;
    }

    private void configureSelectionMode(FilterGrid<ParameterListingDto> grid) {
        // The cast assumes the factory built the grid with a multi-selection model; any other
        // model would throw ClassCastException here.
        MultiSelectionModel<ParameterListingDto> selectionModel = (MultiSelectionModel<ParameterListingDto>) grid.getGridComponent().getSelectionModel();
        selectionModel.setSelectAllCheckBoxVisibility(MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);

        selectionModel.addMultiSelectionListener(event -> {

            // Working-set membership is keyed by parameter code, so a row added and then removed
            // leaves no trace in the set.
            event.getAddedSelection().forEach(dto -> presenter.getWorkingSet().addParameter(dto.getCode()));
            event.getRemovedSelection().forEach(dto -> presenter.getWorkingSet().removeParameter(dto.getCode()));

            // Write-demanding actions are enabled only when the presenter grants rights for the
            // tags of every selected row and the user holds the studio modification right;
            // otherwise only popup entries 3 to 6 are disabled.
            if (hasWriteAccessWithSelectedParams(event.getAllSelectedItems())) {
                enableAdditionalActionButtons();
            } else {
                disableDemandingWriteRightAdditionalActionButtons();
            }

            // This value is overwritten by refreshWorkingSet on the next line, which bases it on
            // the working-set size. The popup therefore stays enabled while codes selected on
            // other pages remain in the set.
            additionalActionBtn.setEnabled(!event.getAllSelectedItems().isEmpty());
            refreshWorkingSet();
        });
    }

    /**
     * Returns true at once when the presenter reports no elements selected. Otherwise it flattens
     * the tag names of all selected rows, resolves each through presenter.getTag, and lets
     * duplicates collapse in a Set. It then requires both presenter.hasRightsForTags on that set
     * and the studio modification right.
     */
    private boolean hasWriteAccessWithSelectedParams(Set<ParameterListingDto> selectedParams) {
        if (presenter.noElementsSelected()) {
            return true;
        }
        Set<TagDto> tags = selectedParams.stream()
                .flatMap(dto -> dto.getTags().stream())
                .map(tag -> presenter.getTag(tag))
                .collect(Collectors.toSet());
        return presenter.hasRightsForTags(tags) && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    /**
     * Enables every child of the popup layout, including the export and extract entries. Any
     * earlier per-button state, such as the rights-based state set when the buttons were created,
     * is overridden.
     */
    private void enableAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        for (Component component : layout) {
            component.setEnabled(true);
        }
    }

    /**
     * Indices 3 to 6 are, in insertion order, set region, detach region, tags and remove.
     * Reordering additionalActionButton would disable the wrong entries. Entries 0 to 2 (export,
     * codes export, extract) stay as they are.
     */
    private void disableDemandingWriteRightAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        layout.getComponent(3).setEnabled(false);
        layout.getComponent(4).setEnabled(false);
        layout.getComponent(5).setEnabled(false);
        layout.getComponent(6).setEnabled(false);
    }

    /**
     * The presenter prunes working-set entries outside the current perspective first, so the
     * filter component and the popup's enabled state both reflect the pruned set. For example, a
     * size of 0 disables the popup.
     */
    private void refreshWorkingSet() {
        presenter.removeParameterIfNotInCurrentPerspective();
        filterComponent.updateWorkingSetButton(this);
        additionalActionBtn.setEnabled(presenter.getWorkingSet().parameterSize() > 0);
    }

    /**
     * Column ids here are the keys used by configureFilters, updateFilter and the filter
     * callbacks, so renaming one requires changing all of them. List-valued cells are joined with
     * commas: tags A and B show as "A,B", and an empty list shows as an empty cell.
     */
    private void configureColumns(Grid<ParameterListingDto> grid) {
        grid.addColumn(ParametrizationListingDto::getCode)
                .setId("code")
                .setWidth(450)
                .setCaption(getCaption("parametrization.parameters.properties.parameterName"));
        grid.addColumn(ParametrizationListingDto::getTags, tags -> String.join(",", tags))
                .setId("categories")
                .setSortable(false)
                .setWidth(205)
                .setCaption(getCaption("parametrization.parameters.properties.tags"));
        grid.addColumn(ParametrizationListingDto::getRegion)
                .setId("regionString")
                .setSortable(false)
                .setWidth(110)
                .setCaption(getCaption("parametrization.parameters.properties.region"));
        // Without a fixed width and with content-based minimum width switched off, this column
        // takes whatever width the other fixed-width columns leave.
        grid.addColumn(ParameterListingDto::getInputLevels, levels -> String.join(",", levels))
                .setId("inputLevels")
                .setSortable(false)
                .setMinimumWidthFromContent(false)
                .setCaption(getCaption("parametrization.parameters.properties.inputLevels"));
        // The cell shows the DTO's preformatted string. The tooltip is built separately from the
        // LocalDate, converted to a Date at midnight.
        grid.addColumn(ParametrizationListingDto::getLastModifiedAsString)
                .setId("lastChange")
                .setDescriptionGenerator(dto -> DateUtil.printTimestamp(convertToDate(dto.getLastModified())))
                .setSortable(false)
                .setWidth(145)
                .setStyleGenerator(dto -> "v-align-right")
                .setCaption(getCaption("parametrization.parameters.properties.last-change"));
    }

    private String getCaption(String captionCode) {
        // String.toUpperCase() without arguments uses the JVM default locale for case mapping.
        return Messages.message(captionCode).toUpperCase();
    }

    private Date convertToDate(LocalDate lastModified) {
        // A LocalDate has no time or zone, so the instant used is the start of that day in the JVM
        // default zone. The same date can therefore map to different instants on servers in
        // different zones.
        return Date.from(lastModified.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * One filter per column except lastChange, which therefore cannot be filtered from the grid
     * header.
     */
    private void configureFilters(FilterGrid<ParameterListingDto> grid) {
        grid.addFilters(
                new FilterConfiguration.Builder()
                        .columnId("code")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.code")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("categories")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.tag")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("regionString")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.region")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("inputLevels")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.level")))
                        .create());
    }

    private String createFilterExcludeCaption(String filterType) {
        // Fills the include/exclude caption template with the localized word for parameters and
        // the given filter type.
        return Messages.message("parametrization.common.filters.include.exclude", Messages.message("parametrization.common.filters.parameters"), filterType);
    }

    private void addItems(Grid<ParameterListingDto> grid) {
        // The fetch callback receives sort orders, offset and limit, in that order. The count
        // callback uses the same filter values, so the grid's row count matches what the fetch can
        // return.
        grid.setDataProvider((sortOrders, offset, limit) -> {
            Collection<ParameterListingDto> fetchedDtos = presenter.fetch(offset, limit, sortOrders, propertyToFilterMapping.values());

            Set<String> parameterCodes = presenter.getWorkingSet().getParameterCodes();
            // Re-selecting fetched rows whose code is in the working set keeps selections visible
            // after paging or refreshAll. Each select goes through the multi-selection model, so
            // the listener from configureSelectionMode runs as well.
            fetchedDtos.forEach(dto -> {
                if (parameterCodes.contains(dto.getCode())) {
                    grid.select(dto);
                }
            });

            return fetchedDtos.stream();
        }, () -> presenter.countAllEntries(propertyToFilterMapping.values()));

    }

    /**
     * refreshAll makes the grid query count and fetch again, which also re-applies working-set
     * selections to the newly loaded rows.
     */
    void refreshData() {
        grid.getGridComponent().getDataProvider().refreshAll();
    }

    /**
     * The order of addButton calls sets the toolbar order, and buildButtons must run after all of
     * them are added.
     */
    private void addButtons() {
        addButton(toDashboardButton());
        addButton(newParameterButton());
        addButton(importButton());
        addButton(selectFromFileButton());
        addButton(compareWithExtractButton());
        addButton(additionalActionButton());
        buildButtons();
    }

    private Button newParameterButton() {
        Button button = PanelButtons.createAddButton(event -> presenter.addNewParam(), Messages.message("parametrization.parameters.newParam"));
        // Enabled once at construction from the user's rights; nothing in this view changes it
        // later.
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());

        return button;
    }

    private Button compareWithExtractButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.COMPARE, Messages.message("parametrization.common.filters.extract.button"));
        button.setDescription(Messages.message("parametrization.common.filters.extract.button.tooltip", Messages.message("parametrization.common.filters.extract.button.tooltip.parameters")));
        button.addClickListener(event -> compareWithExtract());
        return button;
    }

    /**
     * The comparison is limited by the same column filters the listing currently applies, rebuilt
     * into a ParamFilter from the stored filter values.
     */
    private void compareWithExtract() {
        ParamFilter filter = ParamFunctionFilterBuilder.buildParamFilter(propertyToFilterMapping.values());

        ParameterExtractImporterProgressWindow importProgress = new ParameterExtractImporterProgressWindow(
                filter, LoginHelper.getCurrentProfileCode(),
                presenter.getParameterManager(),
                presenter.getMpService(),
                presenter.getExtractImportHandler());
        UI.getCurrent().addWindow(importProgress);
    }

    private Button toDashboardButton() {
        toDashboardButton = PanelButtons.createDashboardButton(Messages.message("parametrization.parameters.dashboard"), event -> toDashboard());
        // At construction the map is still empty, so the button starts disabled until the first
        // filterUpdated call.
        toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());

        return toDashboardButton;
    }

    /**
     * Saves the current filter state as a non-global dashboard entry named after the view title.
     * It serializes both the filter component and the column filters.
     */
    private void toDashboard() {
        ParameterFilterDto dto = new ParameterFilterDto();
        dto.setGlobal(false);
        dto.setName(Messages.message("parametrization.parameters.title"));
        dto.setFilter(presenter.getFilterSerializator().serialize(filterComponent, propertyToFilterMapping));

        ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
    }

    private Button selectFromFileButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.MARK_FROM_FILE, Messages.message("parametrization.parameters.selectFromFile"));
        button.setDescription(Messages.message("parametrization.parameters.selectFromFile.tooltip"));
        button.addClickListener(event -> massExportAction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());

        return button;
    }

    /**
     * Opens a file selector whose handler is bound to this view as a parameter-type
     * ParametrizationSelectable. Codes chosen from the file can therefore come back through
     * select(Collection).
     */
    private void massExportAction() {
        FromFileSelectorProgressWindow window = new FromFileSelectorProgressWindow(new SelectImportHandler(this, SelectImportHandler.HandlerType.PARAMETER));
        UI.getCurrent().addWindow(window);
    }

    private Button importButton() {
        Button button = PanelButtons.createImportButton(event -> presenter.showImportWindow());

        button.addStyleName("mpp-button");
        button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());

        return button;
    }

    /**
     * The popup starts disabled and is enabled only by selection or working-set changes. Its
     * children are added in the order that the index-based disabling relies on.
     */
    private Button additionalActionButton() {
        additionalActionBtn = Buttons.additionalPanelBtn(Icon.HAMBURGER);
        additionalActionBtn.setDescription(Messages.message("parametrization.parameters.additionalAction"));
        additionalActionBtn.setEnabled(false);
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(exportButton());
        popupLayout.addComponent(exportCodesButton());
        popupLayout.addComponent(extractButton());
        popupLayout.addComponent(setRegionButton());
        popupLayout.addComponent(detachRegionButton());
        popupLayout.addComponent(tagButton());
        popupLayout.addComponent(removeButton());
        return additionalActionBtn;
    }

    private Button removeButton() {
        Button button = PanelButtons.createRemoveButton(event -> removeAction());
        // This initial rights-based state can later be switched by the selection listener, through
        // enableAdditionalActionButtons or the index-based disabling.
        button.setEnabled(hasWriteAccessAndGuiEditionRight());

        return button;
    }

    private void removeAction() {
        // Ids and codes are captured before the dialog opens. The confirmation therefore acts on
        // the working set as it was when Remove was clicked, and the count shown in the message is
        // ids.size().
        List<Integer> ids = presenter.getWorkingSet().getParameterIds();
        Collection<String> codes = presenter.getWorkingSet().getParameterCodes();

        if (presenter.hasRightsForCategoriesFor(ids)) {
            ConfirmDialogBox.openConfirmSmallDialog(
                    Messages.message("common.deletePopup.title"),
                    Messages.message("parametrization.parameters.removePopup.confirmationMessage",
                            ids.size()),
                    result -> processResult(codes, result));
        } else {
            InfoDialogBox.openInfoSmall(
                    Messages.message("parametrization.parameters.noRights.title"),
                    Messages.message("parametrization.parameters.noRights.msg"));
        }
    }

    /**
     * Nothing happens on cancel. On confirm, the working set is pruned before the grid reloads, so
     * rows for deleted codes are not re-selected.
     */
    private void processResult(Collection<String> codes, boolean result) {
        if (result) {
            presenter.deleteParameters(codes);
            refreshWorkingSet();
            refreshData();
        }
    }


    private Button tagButton() {
        Button button = Buttons.linkButton(Icon.TAG, Messages.message("parametrization.tags.manager.button"));
        button.setDescription(Messages.message("parametrization.tags.manager.button.tooltip", Messages.message("parametrization.tags.manager.button.tooltip.parameters")));
        button.addClickListener(event -> setTagAction());
        button.setEnabled(hasWriteAccessAndGuiEditionRight());

        return button;
    }

    /**
     * The categories window receives the working-set ids and refreshes the grid through its
     * callback, so changed tags show up in the listing.
     */
    private void setTagAction() {
        List<Integer> ids = presenter.getWorkingSet().getParameterIds();

        CategoriesManagerWindow window = new CategoriesManagerWindow(
                presenter.getCategoryManagementService(),
                presenter.getWorkSessionBindHelperService(),
                MpElementType.PARAMETER,
                ids,
                result -> refreshData());
        window.open();
    }

    private Button detachRegionButton() {
        Button button = Buttons.linkButton(Icon.DETACH_REGION, Messages.message("parametrization.parameters.detachRegion"));
        button.setDescription(Messages.message("parametrization.parameters.detachRegion"));
        button.addClickListener(event -> detachRegionAction());
        button.setEnabled(hasWriteAccessAndGuiEditionRight());

        return button;
    }

    private Button setRegionButton() {
        Button button = Buttons.linkButton(Icon.SET_REGION, Messages.message("parametrization.parameters.setRegion"));
        button.setDescription(Messages.message("parametrization.parameters.setRegion"));
        button.addClickListener(event -> setParameterRegion());
        button.setEnabled(hasWriteAccessAndGuiEditionRight());

        return button;
    }

    /**
     * Unlike the other entries from index 3 on, extract is not gated by write rights here, and the
     * index-based disabling leaves it alone.
     */
    private Button extractButton() {
        Button button = Buttons.linkButton(Icon.EXPORT, Messages.message("parametrization.parameters.extract.button"));
        button.setDescription(Messages.message("parametrization.parameters.extract.button"));
        button.addClickListener(event -> extractAction());

        return button;
    }

    private void extractAction() {
        ParameterExtractProgressWindow progressBar = new ParameterExtractProgressWindow(
                presenter.getExcelExtractParameterToFileProcessor(), LoginHelper.getCurrentProfileCode()
        );
        // Only exceptions thrown synchronously by start are caught. They are logged with their
        // stack trace and shown to the user as an error notification.
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(
                    Messages.message("common.error"),
                    Messages.message("parametrization.parameters.extract.error"),
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    private Button exportCodesButton() {
        Button button = Buttons.linkButton(Icon.CODES_EXPORT, Messages.message("common.codesExport"));
        button.setDescription(Messages.message("common.codesExport"));
        button.addClickListener(event -> exportCodes());

        return button;
    }

    private Button exportButton() {
        Button button = Buttons.linkButton(Icon.MASS_EXPORT, Messages.message("common.massExportToXlsx"));
        button.setDescription(Messages.message("common.massExportToXlsx"));
        button.addClickListener(event -> massExportEvent());

        return button;
    }

    /**
     * Same start-and-report pattern as extractAction, but with the full export processor and its
     * own error message.
     */
    private void massExportEvent() {
        ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(
                presenter.getExcelParameterToFileProcessor(), LoginHelper.getCurrentProfileCode()
        );
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(
                    Messages.message("common.error"),
                    Messages.message("parametrization.parameters.export.error"),
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Combines the presenter's write access with the global studio modification right; both must
     * hold.
     */
    private boolean hasWriteAccessAndGuiEditionRight() {
        return presenter.isWriteAccess() && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    /**
     * Applies a filter set built elsewhere. The name goes to the code column, and each
     * include/exclude pair goes to its column as a string built by FilterUtils. The included codes
     * are then added to the working set through select.
     */
    public void updateFilter(ManyParamFunFilter parameters) {
        filterComponent.updateFilter(parameters);
        grid.updateFilter("code", parameters.getParameterName());
        grid.updateFilter("categories", FilterUtils.getAsString(parameters.getIncludedCategories(), parameters.getExcludedCategories()));
        grid.updateFilter("regionString", FilterUtils.getAsString(parameters.getIncludedRegVersions(), parameters.getExcludedRegVersions()));
        grid.updateFilter("inputLevels", FilterUtils.getAsString(parameters.getIncludedLevels(), parameters.getExcludedLevels()));
        select(parameters.getIncludedCodes());
    }

    public void clearFilters() {
        filterComponent.clearFilters();
        grid.clearFilters();
    }

    /**
     * Rights and whether the selected parameters already have a region are computed up front and
     * passed to the attach utility. After the change, its callback refreshes both the grid and the
     * working set.
     */
    private void setParameterRegion() {
        List<Integer> selectedIds = presenter.getWorkingSet().getParameterIds();
        boolean hasRights = presenter.hasRightsForCategoriesFor(selectedIds);
        boolean hasRegion = presenter.parametersWithRegion(selectedIds);
        RegionAttachDetachUtil.attachRegionParameter(selectedIds, hasRights, hasRegion, presenter.getVersionSelectionService(), result -> refreshDataAndWorkingSet(),
                LoginHelper.getCurrentProfileCode());
    }

    private void refreshDataAndWorkingSet() {
        refreshData();
        refreshWorkingSet();
    }

    private void exportCodes() {
        // Copied into a list because the working set returns a set. Sorting uses natural String
        // order, so "b", "A", "a" become "A", "a", "b".
        List<String> codes = new ArrayList<>(presenter.getWorkingSet().getParameterCodes());
        Collections.sort(codes);
        ExportProcessProgressWindow progress = new ExportProcessProgressWindow(Messages.message("parametrization.functions.codeExport.title"));
        FilesProvider filesProvider = new CodeProcessor(codes, "params");
        progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(),
                filesProvider,
                "params-codes",
                BasicExporter.FileType.TXT));
    }


    /**
     * The rights check runs before the confirmation dialog, so a user without rights never sees
     * it.
     */
    private void detachRegionAction() {
        boolean hasRights = presenter.hasRightsForCategoriesFor(presenter.getWorkingSet().getParameterIds());
        if (hasRights) {
            ConfirmDialogBox.openConfirmSmallDialog(
                    Messages.message("parametrization.parameters.detachRegion.dialog.title"),
                    Messages.message("parametrization.parameters.detachManyRegions.dialog.msg"),
                    this::handleResult);
        } else {
            InfoDialogBox.openInfoSmall(
                    Messages.message("parametrization.parameters.noRights.title"),
                    Messages.message("parametrization.parameters.noRights.msg"));
        }
    }

    /**
     * Cancelling does nothing. On confirm, a missing security context aborts with a notification
     * before any background work starts. The detach process needs the context captured here
     * because it runs outside the request thread.
     */
    public void handleResult(boolean result) {
        if (result) {
            ProcessProgressWindow progress = new ProcessProgressWindow(
                    Messages.message("parametrization.parameters.detachRegion.dialog.title"))
                    .withHandler(this::processResult);

            SecurityContext sc = SecurityHelper.getSecurityContext();
            if (sc == null) {
                Notification.show(Messages.message("common.authorization.problem"));
                return;
            }

            progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), presenter,
                    presenter.getWorkingSet().getParameterIds()));
        }
    }

    /**
     * A false result means no parameter had its region detached, which is reported as a warning.
     * The grid is refreshed in both cases.
     */
    private void processResult(boolean result) {
        if (!result) {
            Notification.show(Messages.message("parametrization.parameters.detachRegion.noParam"),
                    Notification.Type.WARNING_MESSAGE);
        }
        refreshData();
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        // A new or changed filter always leaves at least one entry in the map, so the dashboard
        // button can be enabled unconditionally.
        if (!toDashboardButton.isEnabled()) {
            toDashboardButton.setEnabled(true);
        }

        // Replaces any earlier filter for the same column before the provider re-queries with the
        // new set.
        propertyToFilterMapping.put(property, filter);
        grid.getGridComponent().getDataProvider().refreshAll();
    }

    @Override
    public void filterRemoved(String property) {
        propertyToFilterMapping.remove(property);
        grid.getGridComponent().getDataProvider().refreshAll();
        // Disables the dashboard button once the last filter is removed, matching the state set at
        // construction.
        toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());
    }

    @Override
    public void removeSelected() {
        // deselectAll fires the multi-selection listener, which removes the deselected codes from
        // the working set.
        grid.getGridComponent().getSelectionModel().deselectAll();
    }

    @Override
    public Stream<ParametrizationListingDto> getAvailableData() {
        // Fetches every row with no filters and no sort by using the total count as the limit.
        // Identity mapping only widens the element type of the stream. Count and fetch are
        // separate calls, so data changed in between can change the result.
        return presenter.fetch(0, presenter.countAllEntries(Collections.emptyList()), Collections.emptyList(), Collections.emptyList()).stream().map(Function.identity());
    }

    @Override
    public void select(Collection<String> codes) {
        // Codes go into the working set rather than straight into the grid. The refresh then lets
        // the data provider select the matching rows as they load.
        codes.forEach(code -> presenter.getWorkingSet().addParameter(code));

        refreshData();
        refreshWorkingSet();
    }


    /**
     * Inner class that runs the detach in the background. It reaches the view through
     * ParameterView.this to lock the session when closing the window.
     */
    class DetachRegionProcess extends ProcessProgressWindow.AbstractProcess {

        /**
         * Shadows the outer view's presenter; both hold the same instance passed from
         * handleResult.
         */
        private ParameterPresenter presenter;
        private List<Integer> ids;
        private ProcessProgressWindow window;
        /**
         * Written by runProcess and read by postProcess, so it carries the detached count between
         * the two phases.
         */
        private int howMany;

        DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui,
                            ParameterPresenter presenter, List<Integer> ids) {

            // AbstractProcess is an inner class of ProcessProgressWindow, so its constructor must
            // be qualified with the window instance that owns it.
            regionDetachProgressWindow.super(sc, ui);
            this.window = regionDetachProgressWindow;
            this.presenter = presenter;
            this.ids = ids;
        }

        @Override
        protected void preProcess() {
            // nothing to do here
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The facade returns how many parameters actually had their region detached. Progress
            // is reported through the listener.
            howMany = presenter.getMppFacade().detachRegionFromParameters(ids, listener, LoginHelper.getCurrentProfileCode());
        }

        @Override
        protected void postProcess() {
            // A count of 0 yields false, which makes the handler show the no-parameter warning.
            // Any positive count yields true.
            window.setResult(howMany > 0 );

            VaadinSession session = ParameterView.this.getUI().getSession();
            // Closing a window from outside a request thread changes UI state, so the view's
            // session lock is held around it and released in finally even if close throws.
            session.getLockInstance().lock();
            try {
                window.close();

            } finally {
                session.getLockInstance().unlock();
            }
        }

    }

}
