/*
 * Shows a filterable, lazily loaded grid of functions with multi-row selection, panel buttons and
 * a popup of bulk actions. The presenter's working set of function codes is the shared state: grid
 * selection writes to it, each data fetch reselects rows from it, and every bulk action reads its
 * codes or ids. Column filters from the grid and the filter component are stored by property id,
 * and the same filters drive fetching, counting, compare-with-extract and saving to the dashboard.
 * Region detaching runs in a progress window, which reports back through a result handler that
 * refreshes the view.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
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
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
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
import pl.dormezo.mpp.ui.mp.function.export.FunctionExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.function.imports.FunctionExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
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
 * The view implements the listing-filter, working-set and selection callbacks, so filter
 * components and import handlers talk to it through those interfaces rather than through the
 * presenter.
 */
@Slf4j
class Function2ListView extends AbstractPanelView implements ListingFilterable, WorkingSetFilterable,
                                                             ParametrizationSelectable {

	private static final long serialVersionUID = -9196146144480247691L;

	private FunctionListingFilterComponent filterComponent;

	private FilterGrid<FunctionListingDto> grid;

	private PopupButton additionalActionBtn;

	private Button toDashboardBtn;

	private transient Function2ListPresenter presenter;

	/**
	 * Holds the latest filter for each column property id. Its values are what fetch and count
	 * receive, so changing it without refreshing the data provider leaves the grid showing stale
	 * rows.
	 */
	private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

	/**
	 * Buttons are built before the grid so that additionalActionBtn and toDashboardBtn are
	 * assigned before any grid listener touches them. The filter component gets the presenter's
	 * working set so it can show the working-set state.
	 */
	Function2ListView(Function2ListPresenter presenter) {
		super(Messages.message("parametrization.functions"));
		this.presenter = presenter;
		addButtons();
		this.grid = createGrid();
		this.filterComponent = new FunctionListingFilterComponent(this, presenter.getWorkingSet());
		this.filterComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
		this.filterComponent.addStyleName("function-filter");
		addComponent(this.filterComponent);
		addComponent(this.grid.getGridComponent());
		setContentRatio(this.grid.getGridComponent(), 1f);
	}

	private FilterGrid<FunctionListingDto> createGrid() {
		FilterGrid<FunctionListingDto> grid = Grids.nestedHyperonFilterMultiSelectGrid(this);
		grid.getGridComponent().setSizeFull();
		grid.getGridComponent().setStyleGenerator(new ParametrizationStyleGenerator<>());
		configureSelectionMode(grid);
		configureColumns(grid.getGridComponent());
		configureFilters(grid);
		// Clicking a row opens that function, independently of the row's checkbox selection.
		grid.getGridComponent().addItemClickListener((event) ->
				presenter.showFunction(event.getItem()));
		addItems(grid.getGridComponent());
		return grid;
	}

	private void configureSelectionMode(FilterGrid<FunctionListingDto> grid) {
		MultiSelectionModel<FunctionListingDto> selectionModel = (MultiSelectionModel<FunctionListingDto>)
				grid.getGridComponent().getSelectionModel();
		selectionModel.setSelectAllCheckBoxVisibility(MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);
		// Added and removed rows are mirrored into the working set by code, so the selection
		// survives paging and refreshes. The later refreshWorkingSet call sets the popup button's
		// final enabled state from the working-set size, which overrides the line just before it.
		selectionModel.addMultiSelectionListener((event) -> {
			event.getAddedSelection().forEach(dto -> presenter.getWorkingSet().addFunction(dto.getCode()));
			event.getRemovedSelection().forEach(dto -> presenter.getWorkingSet().removeFunction(dto.getCode()));
			if (hasWriteAccessWithSelectedFunctions(event.getAllSelectedItems())) {
				enableAdditionalActionButtons();
			} else {
				disableDemandingWriteRightAdditionalActionButtons();
			}
			additionalActionBtn.setEnabled(!event.getAllSelectedItems().isEmpty());
			refreshWorkingSet();
		});
	}

	/**
	 * Returns true at once when the presenter reports that no elements are selected. Otherwise the
	 * tag names of all selected functions are resolved through the presenter into one deduplicated
	 * set. For example, rows tagged [A] and [A, B] give {A, B}. Both the tag rights and the studio
	 * modification right must hold.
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
	 * The column ids set here are the keys used by configureFilters and updateFilter, so renaming
	 * one means changing all three places.
	 */
	private void configureColumns(Grid<FunctionListingDto> grid) {
		grid.addColumn(ParametrizationListingDto::getCode).setId("name")
				.setWidth(450)
				.setSortable(true)
				.setCaption(getCaption("parametrization.functions.properties.name"));
		grid.addColumn(FunctionListingDto::getType).setId("type")
				.setWidth(75)
				.setCaption(getCaption("parametrization.functions.properties.type"));
		// The tag list is rendered as one comma-joined cell; for example, tags X and Y show as
		// "X,Y".
		grid.addColumn(ParametrizationListingDto::getTags, (tags) ->
				tags.stream().collect(Collectors.joining(","))).setId("categories")
				.setWidth(90)
				.setCaption(getCaption("parametrization.functions.properties.tags"));
		grid.addColumn(ParametrizationListingDto::getRegion).setId("regionString")
				.setWidth(110)
				.setCaption(getCaption("parametrization.functions.properties.region"));
		grid.addColumn(FunctionListingDto::getDetails).setId("info")
				.setMinimumWidthFromContent(false)
				.setCaption(getCaption("parametrization.functions.properties.details"));
		// The cell shows the string form of the date, and the tooltip shows the full timestamp
		// built from the same date.
		grid.addColumn(ParametrizationListingDto::getLastModifiedAsString).setId("lastChange")
				.setDescriptionGenerator((dto) ->
								DateUtil.printTimestamp(convertToDate(dto.getLastModified())))
				.setSortable(true)
				.setWidth(145)
				.setCaption(getCaption("parametrization.parameters.properties.last-change"));
	}

	private String getCaption(String messageCode) {
		return Messages.message(messageCode).toUpperCase();
	}

	/**
	 * The LocalDate becomes midnight of that day in the JVM's default time zone, so the tooltip
	 * time is always 00:00 local.
	 */
	private Date convertToDate(LocalDate lastModified) {
		return Date.from(lastModified.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Each filter is bound to a column id from configureColumns. The "info" filter's caption names
	 * the function body as the thing being filtered.
	 */
	private void configureFilters(FilterGrid<FunctionListingDto> grid) {
		grid.addFilters(
				new FilterConfiguration.Builder()
						.columnId("name")
						.caption(createFilterExcludeCaption(
								Messages.message("parametrization.common.filters.code")))
						.create(),
				new FilterConfiguration.Builder()
						.columnId("type")
						.caption(createFilterExcludeCaption(
								Messages.message("parametrization.common.filters.type")))
						.create(),
				new FilterConfiguration.Builder()
						.columnId("categories")
						.caption(createFilterExcludeCaption(
								Messages.message("parametrization.common.filters.tag")))
						.create(),
				new FilterConfiguration.Builder()
						.columnId("regionString")
						.caption(createFilterExcludeCaption(
								Messages.message("parametrization.common.filters.region")))
						.create(),
				new FilterConfiguration.Builder()
						.columnId("info")
						.caption(createFilterExcludeCaption(
								Messages.message("parametrization.common.filters.simple",
										Messages.message("parametrization.common.filters.functions"),
										Messages.message("parametrization.common.filters.function.body"))))
						.create()

		);
	}

	/**
	 * Builds the include/exclude caption from two arguments: the element kind (functions) and the
	 * given filter type.
	 */
	private String createFilterExcludeCaption(String filterType) {
		return Messages.message("parametrization.common.filters.include.exclude",
				Messages.message("parametrization.common.filters.functions"),
				filterType);
	}

	/**
	 * Lazy data provider: Vaadin asks for one page at a time by offset and limit, and every page
	 * is fetched with the current column filters. Each fetched row whose code is already in the
	 * working set is selected again. This keeps checkboxes consistent across pages, and it fires
	 * the selection listener, which re-adds codes already present.
	 */
	private void addItems(Grid<FunctionListingDto> grid) {
		grid.setDataProvider((sortOrders, offset, limit) -> {
			Collection<FunctionListingDto> fetchedDtos = this.presenter.fetch(offset, limit, sortOrders,
					propertyToFilterMapping.values());
			Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
			fetchedDtos.forEach(dto -> {
				if (functionCodes.contains(dto.getCode())) {
					grid.select(dto);
				}
			});
			return fetchedDtos.stream();
		}, () ->
				presenter.countAllEntries(propertyToFilterMapping.values())
		);
	}

	private void addButtons() {
		addButton(toDashboardButton());
		addButton(newFunctionButton());
		addButton(importButton());
		addButton(selectFromFileButton());
		addButton(compareWithExtract());
		// The popup button is added last and starts disabled until something is selected.
		addButton(additionalActionButton());
		buildButtons();

	}

	private Button additionalActionButton() {
		this.additionalActionBtn = Buttons.additionalPanelBtn(Icon.HAMBURGER);
		this.additionalActionBtn.setDescription(Messages.message("parametrization.functions.additionalAction"));
		this.additionalActionBtn.setEnabled(false);
		// The insertion order below fixes the layout indices used by enableAdditionalActionButtons
		// and disableDemandingWriteRightAdditionalActionButtons: 0 export, 1 code export, 2
		// extract, 3 set region, 4 detach region, 5 tags, 6 remove. Reordering these lines changes
		// which action those methods switch.
		VerticalLayout popupLayout = (VerticalLayout) this.additionalActionBtn.getContent();
		popupLayout.addComponent(exportButton());
		popupLayout.addComponent(exportCodesButton());
		popupLayout.addComponent(extractButton());
		popupLayout.addComponent(setRegionButton());
		popupLayout.addComponent(detachRegionButton());
		popupLayout.addComponent(tagsButton());
		popupLayout.addComponent(removeButton());
		return this.additionalActionBtn;
	}

	private Button removeButton() {
		Button button = Buttons.linkButton(Icon.DELETE, Messages.message("common.remove"));
		button.setDescription(Messages.message("common.remove"));
		button.addClickListener((event) -> removeFunctionAction());
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	private Button tagsButton() {
		Button button = Buttons.linkButton(Icon.TAG, Messages.message("parametrization.tags.manager.button"));
		button.setDescription(Messages.message("parametrization.tags.manager.button.tooltip",
				Messages.message("parametrization.tags.manager.button.tooltip.functions")));
		button.addClickListener((event) -> setTagAction());
		return button;
	}

	/**
	 * deselectOldFunctions clears the grid but keeps the working set. The window then receives the
	 * function ids read afterwards and refreshes the view when it reports a result.
	 */
	private void setTagAction() {
		deselectOldFunctions(presenter.getWorkingSet().getFunctionCodes());
		CategoriesManagerWindow window = new CategoriesManagerWindow(
				this.presenter.getCategoryManagementService(),
				this.presenter.getWorkSessionBindHelperService(),
				MpElementType.FUNCTION,
				this.presenter.getWorkingSet().getFunctionIds(),
				(result) -> refreshViewData());
		window.open();
	}

	private Button detachRegionButton() {
		Button button = Buttons.linkButton(Icon.DETACH_REGION,
				Messages.message("parametrization.functions.detachRegion"));
		button.setDescription(Messages.message("parametrization.functions.detachRegion"));
		button.addClickListener((event) -> detachRegionAction());
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	private Button setRegionButton() {
		Button button = Buttons.linkButton(Icon.SET_REGION, Messages.message("parametrization.functions.setRegion"));
		button.setDescription(Messages.message("parametrization.functions.setRegion"));
		button.addClickListener((event) -> setRegionAction());
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	/**
	 * Ids and codes are read before deselecting because clearing the selection fires the listener,
	 * which removes those codes from the working set until they are re-added.
	 */
	private void setRegionAction() {
		List<Integer> ids = presenter.getWorkingSet().getFunctionIds();
		Collection<String> codes = presenter.getWorkingSet().getFunctionCodes();
		deselectOldFunctions(codes);
		boolean hasRights = presenter.hasRightsFor(codes);
		boolean hasRegion = presenter.functionsWithRegion(ids);
		RegionAttachDetachUtil.attachRegionFunction(ids, hasRights, hasRegion, presenter.getVersionSelectionService(),
				(result) -> refreshViewData(), LoginHelper.getCurrentProfileCode());
	}

	/**
	 * deselectAll fires the selection listener for every selected row, and that listener removes
	 * each row's code from the working set. The codes captured by the caller are then added back,
	 * so the grid is cleared while the working set is kept.
	 */
	private void deselectOldFunctions(Collection<String> codes) {
		this.grid.getGridComponent().getSelectionModel().deselectAll();
		codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
	}

	private Button extractButton() {
		Button button = Buttons.linkButton(Icon.EXPORT, Messages.message("parametrization.functions.extract.button"));
		button.setDescription(Messages.message("parametrization.functions.extract.button"));
		button.addClickListener((event) -> extractAction());
		return button;
	}

	/**
	 * The extract processor is built for the working-set ids. A failure while starting is logged
	 * and shown as an error notification instead of being propagated to the click handler.
	 */
	private void extractAction() {
		FunctionExtractProgressWindow progressBar = new FunctionExtractProgressWindow(
				this.presenter.getExtractProcessor(
						this.presenter.getWorkingSet().getFunctionIds()), LoginHelper.getCurrentProfileCode());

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
		button.addClickListener((event) -> exportCodesAction());
		return button;
	}

	/**
	 * The codes are copied into a list and sorted, so the text file lists them in alphabetical
	 * order whatever order the set had. The security context is handed to the export because the
	 * export runs through a progress window.
	 */
	private void exportCodesAction() {
		List<String> codes = new ArrayList<>(presenter.getWorkingSet().getFunctionCodes());
		Collections.sort(codes);
		ExportProcessProgressWindow progress = new ExportProcessProgressWindow(
				Messages.message("parametrization.functions.codeExport.title"));
		FilesProvider filesProvider = new CodeProcessor(codes, "function");
		progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(),
				filesProvider, "function-codes", BasicExporter.FileType.TXT));
	}

	private Button exportButton() {
		Button button = Buttons.linkButton(Icon.MASS_EXPORT, Messages.message("common.massExportToXlsx"));
		button.setDescription(Messages.message("common.massExportToXlsx"));
		button.addClickListener((event) -> export());
		return button;
	}

	/**
	 * Same start-and-report pattern as extractAction, with the working-set ids and the presenter
	 * passed to the exporter window.
	 */
	private void export() {
		FunctionExporterProgressWindow progressBar = new FunctionExporterProgressWindow(
				this.presenter.getWorkingSet().getFunctionIds(), this.presenter, LoginHelper.getCurrentProfileCode());
		try {
			progressBar.start();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("common.error"),
					Messages.message("parametrization.functions.export.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	private Button importButton() {
		Button button = PanelButtons.createImportButton(
				(event) -> {
					presenter.showImportWindow();
				});
		button.addStyleName("mpp-button");
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	private Button compareWithExtract() {
		Button button = Buttons.centeredStyledPanelButton(Icon.COMPARE,
				Messages.message("parametrization.common.filters.extract.button"));
		button.setDescription(Messages.message("parametrization.common.filters.extract.button.tooltip",
				Messages.message("parametrization.common.filters.extract.button.tooltip.functions")));
		button.addClickListener((event) -> compareWithExtractEvent());
		return button;
	}

	/**
	 * The extract comparison uses a filter built from the current column filters, so it covers the
	 * same functions the grid currently shows.
	 */
	private void compareWithExtractEvent() {
		FunctionFilter functionFilter = ParamFunctionFilterBuilder.buildFunctionFilter(
				this.propertyToFilterMapping.values());
		FunctionExtractImporterProgressWindow importProgress = new FunctionExtractImporterProgressWindow(
				functionFilter, LoginHelper.getCurrentProfileCode(),
				presenter.getMpService(),
				presenter.getExtractImportHandler());
		UI.getCurrent().addWindow(importProgress);
	}

	private Button selectFromFileButton() {
		Button button = Buttons.centeredStyledPanelButton(Icon.MARK_FROM_FILE,
				Messages.message("parametrization.functions.selectFromFile"));
		button.setDescription(Messages.message("parametrization.functions.selectFromFile.tooltip"));
		button.addClickListener((event) -> markFromFileAction());
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	private void markFromFileAction() {
		FromFileSelectorProgressWindow window = new FromFileSelectorProgressWindow(
				new SelectImportHandler(this, SelectImportHandler.HandlerType.FUNCTION));
		UI.getCurrent().addWindow(window);
	}

	private Button newFunctionButton() {
		Button button = PanelButtons
				.createAddButton((event) -> presenter.createNewFunction(),
						Messages.message("parametrization.functions.newFun"));
		button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
		return button;
	}

	/**
	 * propertyToFilterMapping is still empty while the constructor builds the buttons, so this
	 * button starts disabled; filterUpdated and filterRemoved later switch it.
	 */
	private Button toDashboardButton() {
		toDashboardBtn = PanelButtons
				.createDashboardButton(
						Messages.message("parametrization.functions.dashboard"),
						(event) -> toDashboard());
		toDashboardBtn.setEnabled(!propertyToFilterMapping.isEmpty());
		return toDashboardBtn;
	}

	/**
	 * Saves the current filters as a non-global dashboard entry named after the functions view.
	 * The entry holds both the filter component's state and the per-column filters, serialized
	 * together.
	 */
	private void toDashboard() {
		ParameterFilterDto dto = new ParameterFilterDto();
		dto.setGlobal(false);
		dto.setName(Messages.message("parametrization.functions"));
		dto.setFilter(presenter.getFilterSerializator().serialize(filterComponent,
				propertyToFilterMapping));

		ToDashboardWindow
				.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
	}

	/**
	 * Both filter sources are cleared, since the grid's column filters and the separate filter
	 * component each hold their own state.
	 */
	public void clearFilters() {
		this.filterComponent.clearFilters();
		this.grid.clearFilters();
	}

	/**
	 * The working set is reconciled first, then refreshAll re-runs fetch and count, which
	 * reselects rows from the working set.
	 */
	void refreshViewData() {
		refreshWorkingSet();
		this.grid.getGridComponent().getDataProvider().refreshAll();

	}

	/**
	 * Pushes a saved multi-criteria filter into the filter component and into each column filter
	 * by id. Categories and regions are each flattened from their included and excluded lists into
	 * one string. Finally the filter's included codes are added to the working set through select.
	 */
	public void updateFilter(ManyParamFunFilter manyParameters) {
		this.filterComponent.updateFilter(manyParameters);
		this.grid.updateFilter("name", manyParameters.getParameterName());
		this.grid.updateFilter("type", manyParameters.getType());
		this.grid.updateFilter("categories",
				FilterUtils.getAsString(manyParameters.getIncludedCategories(),
						manyParameters.getExcludedCategories()));
		this.grid.updateFilter("regionString",
				FilterUtils.getAsString(manyParameters.getIncludedRegVersions(),
						manyParameters.getExcludedRegVersions()));
		this.grid.updateFilter("info", manyParameters.getFunctionBody());
		this.select(manyParameters.getIncludedCodes());
	}

	/**
	 * The presenter may drop working-set functions outside the current perspective. Then the
	 * working-set button is updated, and the popup is enabled only when at least one function
	 * remains.
	 */
	private void refreshWorkingSet() {
		presenter.removeFunctionIfNotInCurrentPerspective();
		this.filterComponent.updateWorkingSetButton(this);
		additionalActionBtn.setEnabled((presenter.getWorkingSet().functionSize() > 0));
	}

	/**
	 * put replaces any earlier filter for the same property, so each column holds at most one
	 * filter. Any update enables the dashboard button.
	 */
	@Override
	public void filterUpdated(String property, PropertyFilterable<?> filter) {
		if (!toDashboardBtn.isEnabled()) {
			toDashboardBtn.setEnabled(true);
		}
		this.propertyToFilterMapping.put(property, filter);
		this.grid.getGridComponent().getDataProvider().refreshAll();
	}

	/**
	 * The dashboard button is disabled again only when the last filter is removed.
	 */
	@Override
	public void filterRemoved(String property) {
		this.propertyToFilterMapping.remove(property);
		this.grid.getGridComponent().getDataProvider().refreshAll();
		this.toDashboardBtn.setEnabled(!this.propertyToFilterMapping.isEmpty());
	}

	@Override
	public void removeSelected() {
		this.grid.getGridComponent().getSelectionModel().deselectAll();
	}

	/**
	 * Codes are added to the working set, not to the grid directly; the refresh makes the data
	 * provider select the matching rows on the pages it loads.
	 */
	@Override
	public void select(Collection<String> codes) {
		codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
		refreshViewData();
	}

	/**
	 * Loads every function in one call: offset 0, a limit equal to the unfiltered count, and no
	 * sort orders or filters. Each row is then cast to the listing supertype.
	 */
	@Override
	public Stream<ParametrizationListingDto> getAvailableData() {
		return presenter.fetch(0,
				presenter.countAllEntries(Collections.emptyList()),
				Collections.emptyList(), Collections.emptyList())
				.stream().map(dto -> (ParametrizationListingDto) dto);
	}

	/**
	 * The confirmation message shows how many codes are in the working set. Deletion happens only
	 * in processResult, and only after the user confirms.
	 */
	private void removeFunctionAction() {
		Set<String> codes = presenter.getWorkingSet().getFunctionCodes();
		if (presenter.hasRightsFor(codes)) {
			ConfirmDialogBox.openConfirmSmallDialog(
					Messages.message("common.deletePopup.title"),
					Messages.message("parametrization.functions.deletePopup.confirmationDeleteNMethods",
							codes.size()),
					result -> processResult(codes, result)
			);

		} else {
			InfoDialogBox.openInfoSmall(
					Messages.message("parametrization.functions.noRights.title"),
					Messages.message("parametrization.functions.noRights.msg")
			);
		}
	}

	/**
	 * After deleting, the selection is cleared and the data reloaded so deleted rows do not stay
	 * selected or visible.
	 */
	private void processResult(Set<String> codes, boolean result) {
		if (result) {
			presenter.deleteFunctions(codes);
			grid.getGridComponent().getSelectionModel().deselectAll();
			refreshViewData();
		}
	}

	/**
	 * Rights are checked on the captured codes before deselecting. deselectOldFunctions restores
	 * those codes to the working set, so handleResult later reads the same functions' ids.
	 */
	private void detachRegionAction() {
		Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
		boolean hasRights = presenter.hasRightsFor(functionCodes);
		deselectOldFunctions(functionCodes);
		if (hasRights) {
			ConfirmDialogBox.openConfirmSmallDialog(
					Messages.message("parametrization.functions.detachRegion.dialog.title"),
					Messages.message("parametrization.functions.detachManyRegions.dialog.msg"),
					this::handleResult);
		} else {
			InfoDialogBox.openInfoSmall(
					Messages.message("parametrization.functions.noRights.title"),
					Messages.message("parametrization.functions.noRights.msg")
			);
		}

	}

	/**
	 * Runs only on confirmation. When there is no security context, a notification is shown and no
	 * process starts. The ids are read from the working set at this moment. The progress window's
	 * handler is the single-argument processResult overload.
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
			progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(),
					presenter.getWorkingSet().getFunctionIds()));
		}
	}

	/**
	 * Receives whether any region was detached. A false result adds a warning, but the view is
	 * refreshed in both cases.
	 */
	private void processResult(boolean result) {
		if (result == false) {
			Notification.show(Messages.message("parametrization.functions.detachManyRegions.noFunction"),
					Notification.Type.WARNING_MESSAGE);
		}
		refreshViewData();
	}

	/**
	 * Indices 3, 4 and 6 follow the popup order built in additionalActionButton.
	 */
	private void enableAdditionalActionButtons() {
		VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
		// This enables every popup entry, except those that the role check keeps disabled.
		layout.forEach(component -> component.setEnabled(true));
		boolean writeRights = UserRoleChecker.hasAnyParamWriteAndGuiEditionRights();
		layout.getComponent(3).setEnabled(writeRights);
		layout.getComponent(4).setEnabled(writeRights);
		layout.getComponent(6).setEnabled(writeRights);
	}

	private void disableDemandingWriteRightAdditionalActionButtons() {
		VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
		// set region, detach region, tags and remove need write rights; the export actions stay enabled
		layout.getComponent(3).setEnabled(false);
		layout.getComponent(4).setEnabled(false);
		layout.getComponent(5).setEnabled(false);
		layout.getComponent(6).setEnabled(false);
	}

	/**
	 * A non-static inner class, so runProcess can reach the enclosing view's presenter, and
	 * postProcess its UI.
	 */
	class DetachRegionProcess extends ProcessProgressWindow.AbstractProcess {
		private List<Integer> ids;
		private ProcessProgressWindow window;
		private int howMany;

		DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc,
		                    UI ui, List<Integer> ids) {
			// AbstractProcess is an inner class of ProcessProgressWindow, so its constructor needs
			// an enclosing window instance, which this qualified super call supplies.
			regionDetachProgressWindow.super(sc, ui);
			this.window = regionDetachProgressWindow;
			this.ids = ids;
		}

		@Override
		protected void preProcess() {

		}

		@Override
		protected void runProcess(ProcessProgressListener listener) {
			// The facade returns how many functions had their region detached, and reports
			// progress through the listener.
			howMany = presenter.getMppFacade()
					.detachRegionFromFunctions(this.ids, listener);
		}

		@Override
		protected void postProcess() {
			// The window's result is true only when at least one function was changed; this is
			// what processResult(boolean) later receives.
			window.setResult(howMany > 0);
			// Vaadin requires the session lock for UI changes made outside a request. The
			// try/finally releases the lock even if closing the window throws.
			VaadinSession session = Function2ListView.this.getUI().getSession();
			session.getLockInstance().lock();
			try {
				window.close();
			} finally {
				session.getLockInstance().unlock();
			}
		}
	}
}
