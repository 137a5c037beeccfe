/*
 * Shows a domain element's extra attributes (code, name, type, value) in a filterable grid with a
 * read mode and an edit mode. Entries come from the element's DTO, each wrapped with a random UUID
 * that keys its edit state. Entering or leaving edit mode flips editMode and rebuilds the whole
 * grid, because each column's kind is chosen when it is created. In edit mode every rendered row
 * gets one Binder and its fields. Saving validates through ExtraAttributeValidator, hands the
 * entries' attributes to the presenter, then reloads from the DTO and returns to read mode.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractSectionElementComponent;
import pl.dormezo.mpp.ui.filter.FilterUtils;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.ClipboardUtils;
import pl.dormezo.mpp.util.ui.combo.FunParComboBox;
import pl.dormezo.mpp.util.ui.validator.ValidatorUtils;

public class DomainElementExtraAttrComponent extends AbstractSectionElementComponent<ExtraAttributeGridEntryDto> {

	private static final Logger log = LoggerFactory.getLogger(DomainElementExtraAttrComponent.class);
	private static final long serialVersionUID = 7028678294080425418L;

	/**
	 * Upper limit on rows shown when the grid height is computed in getGridHeight; adding or
	 * deleting rows sizes the grid without this cap.
	 */
	private static final int MAX_VISIBLE_ROWS = 10;
	/**
	 * Height used for an empty grid, so it still shows one row instead of collapsing.
	 */
	private static final int MINIMUM_VISIBLE_ROWS = 1;

	private static final String COLUMN_CODE_ID = "code";
	private static final String COLUMN_NAME_ID = "name";
	private static final String COLUMN_TYPE_ID = "type";
	private static final String COLUMN_VALUE_ID = "value";
	private static final int EXTRA_ACTION_COLUMN_WIDTH = 59;
	/**
	 * Shared by the edit-mode type combo and the type column's combo filter, so both offer the
	 * same five choices.
	 */
	private static final List<String> AVAILABLE_TYPES = Arrays.asList("string", "integer", "number", "date", "boolean");

	/**
	 * Source of the section title count and of every reload in getFreshGridAttributes; saving
	 * passes it back to the presenter.
	 */
	private transient DomainElementDto dto;
	private transient ExtraAttributeValidator attributeValidator;

	//component
	private ListDataProvider<ExtraAttributeGridEntryDto> dataProvider;
	/**
	 * One holder per row that has been rendered in edit mode. Only these rows are validated.
	 */
	private Map<String, GridRowEditableElementsHolder> uuidToEditableElementsMapping = new HashMap<>();
	/**
	 * Decides which column kind createColumn and createValueColumn add, what generateActionCell
	 * renders, and whether changeActionStatus may touch the buttons; it must be set before the
	 * grid is rebuilt.
	 */
	private boolean editMode = false;
	private Button addButton;
	private Button cancelButton;
	private Button editButton;
	private Button saveButton;

	/**
	 * dto and the validator are set before init() runs, since the section title and the grid
	 * entries built by this class read dto.
	 */
	DomainElementExtraAttrComponent(DomainElementPresenter presenter, DomainElementDto dto) {
		super(presenter, null);
		this.attributeValidator = new ExtraAttributeValidator(this);
		this.dto = dto;
		addStyleName("domain-element-section");
		init();
	}

	/**
	 * Edit state of one row: its Binder and the editors bound to it, each created lazily the first
	 * time its column renders the row.
	 */
	private class GridRowEditableElementsHolder {
		private Binder<ExtraAttributeGridEntryDto> binder;
		private TextField codeTextField;
		private TextField nameTextField;
		private ComboBox<String> typeCombo;
		private FunParComboBox valueCombo;

		GridRowEditableElementsHolder(Binder<ExtraAttributeGridEntryDto> binder) {
			this.binder = binder;
		}
	}

	/**
	 * Ignored while editing, so a status change cannot disable Save or Add in the middle of an
	 * edit; buttons are enabled only if the flag is true and the user has the modification right.
	 */
	void changeActionStatus(boolean enableButtons) {
		if (!editMode) {
			boolean enable = isEnableAndHasHyperonStudioModificationRight(enableButtons);
			addButton.setEnabled(enable);
			editButton.setEnabled(enable);
			saveButton.setEnabled(enable);
		}
	}

	private boolean isEnableAndHasHyperonStudioModificationRight(boolean buttonsEnable) {
		return buttonsEnable && UserRoleChecker.hasHyperonStudioModificationRight();
	}

	public void close() {
		section.closeWithoutMaximized();
	}

	public void open() {
		section.open();
	}

	public void restore() {
		section.openWithoutMaximized();
	}

	@Override
	protected void setRoot() {
		setCompositionRoot(section);
	}

	@Override
	protected void initBody() {
		// The grid goes into mainLayout before initSection wraps that layout in the section.
		grid = createGrid();
		mainLayout.addComponent(grid.getGridComponent());
		initSection();
	}

	@Override
	protected void initSection() {
		section = Sections.newSectionWithBody(mainLayout, getSectionTitle());
		addSectionButtons();
	}

	private String getSectionTitle() {
		return message("domain.view.extraAttributes.title") + " [" + dto.getExtraAttributes().size() + "]";
	}

	/**
	 * At start only the edit button is visible; add, save and cancel appear when startEditing
	 * switches the visibility.
	 */
	private void addSectionButtons() {
		addButton = createAddButton();
		addButton.setVisible(false);
		section.addSectionButton(addButton);

		saveButton = createSaveButton();
		saveButton.setVisible(false);
		section.addSectionButton(saveButton);

		editButton = createEditButton();
		section.addSectionButton(editButton);

		cancelButton = createCancelButton();
		cancelButton.setVisible(false);
		section.addSectionButton(cancelButton);
	}

	private Button createAddButton() {
		Button button = PanelButtons.createBasicAddButton(event -> addExtraAttribute());
		button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return button;
	}

	/**
	 * The new row gets a fresh UUID so its editors get their own holder; the height follows the
	 * row count with no upper cap, e.g. 12 rows give a height of 12.
	 */
	private void addExtraAttribute() {
		String uuid = UUID.randomUUID().toString();
		log.debug("adding new extra attribute with uuid:{}", uuid);
		Collection<ExtraAttributeGridEntryDto> items = dataProvider.getItems();
		items.add(new ExtraAttributeGridEntryDto(new DomainElementExtraAttrDto(), uuid));
		grid.getGridComponent().setHeightByRows(items.size());
		dataProvider.refreshAll();
	}

	private Button createSaveButton() {
		Button button = PanelButtons.createDefaultSaveButton(event -> saveExtraAttributes());
		button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return button;
	}

	/**
	 * Only a valid set is sent to the presenter; cancelEdition then rebuilds the entries from dto
	 * and goes back to read mode. On failure the grid stays in edit mode with the binders' errors
	 * shown.
	 */
	private void saveExtraAttributes() {
		if (attributeValidator.isValid()) {
			List<DomainElementExtraAttrDto> attributes = getAttributes();
			log.debug("saving extra attributes:{}", attributes);
			((DomainElementPresenter) presenter).modifyExtraAttr(dto, attributes);
			cancelEdition();
		} else {
			log.warn("validation error, aborting extra attribute save action");
		}
	}

	/**
	 * Every binder is validated with no early exit, so all invalid rows show their errors at once;
	 * the result is true only if none has errors, and true when there are no binders.
	 */
	boolean isValid() {
		List<Binder<ExtraAttributeGridEntryDto>> binders = getBinders();
		boolean valid = true;
		for (Binder<ExtraAttributeGridEntryDto> binder : binders) {
			if (binder.validate().hasErrors()) {
				log.debug("extra attribute:{} not valid", binder.getBean());
				valid = false;
			}
		}
		return valid;
	}

	private List<Binder<ExtraAttributeGridEntryDto>> getBinders() {
		return uuidToEditableElementsMapping.values().stream()
				.map((GridRowEditableElementsHolder holder) -> holder.binder)
				.collect(Collectors.toList());
	}

	private Button createEditButton() {
		Button button = PanelButtons.createDefaultEditButton(
				clickEvent -> startEditing());

		// Hidden when the element disallows edition or the presenter reports no write access or
		// modification right.
		button.setVisible(!dto.isEditionDisable() && ((DomainElementPresenter) presenter).isWriteAccessAndHasHyperonStudioModificationRight());
		return button;
	}

	/**
	 * editMode must be true before changeMode, or the rebuilt grid would get read-only columns
	 * again.
	 */
	private void startEditing() {
		editMode = true;
		changeButtonsVisibility(true);
		changeMode();
	}

	private Button createCancelButton() {
		return PanelButtons.createDefaultCancelButton(
				clickEvent -> cancelEdition());
	}

	/**
	 * The holder map is cleared before reloading because reloaded entries get new UUIDs; old
	 * holders would otherwise stay and still be validated by isValid.
	 */
	private void cancelEdition() {
		editMode = false;
		changeButtonsVisibility(false);
		uuidToEditableElementsMapping.clear();
		reloadAttributes();
		changeMode();
	}

	/**
	 * Columns cannot switch between text and editor components in place, so the grid is removed
	 * and recreated for the current editMode, and the presenter is told the new edition status.
	 */
	private void changeMode() {
		mainLayout.removeAllComponents();
		grid = createGrid();
		mainLayout.addComponent(grid.getGridComponent());
		this.presenter.editionStatus(editMode);
		dataProvider.refreshAll();
	}

	private void reloadAttributes() {
		dataProvider.getItems().clear();
		dataProvider.getItems().addAll(getFreshGridAttributes());
	}

	List<DomainElementExtraAttrDto> getAttributes() {
		return dataProvider.getItems().stream()
				.map(ExtraAttributeGridEntryDto::getAttribute)
				.collect(Collectors.toList());
	}

	/**
	 * Duplicate codes are joined with ", ", e.g. {a, b} gives "a, b", into the message argument.
	 */
	void showDuplicationError(Set<String> duplicates) {
		Notification.show(
				message("common.error"),
				message("dov.attributes.dynamicAttributesDuplicated", duplicates.stream().collect(Collectors.joining(", "))),
				Notification.Type.ERROR_MESSAGE);
	}

	private void changeButtonsVisibility(boolean editMode) {
		editButton.setVisible(!editMode);
		cancelButton.setVisible(editMode);
		saveButton.setVisible(editMode);
		addButton.setVisible(editMode);
	}

	private FilterGrid<ExtraAttributeGridEntryDto> createGrid() {
		FilterGrid<ExtraAttributeGridEntryDto> attributeGrid = createFilterGridWithAction(this);
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		gridComponent.setColumnReorderingAllowed(false);
		gridComponent.setSizeFull();
		createColumns(attributeGrid);
		gridComponent.setStyleGenerator(element -> createStyleGenerator(element));
		attributeGrid.addFilters(createFilterConfiguration());
		// Worked sizes: 0 entries give 1 row, 4 give 4, 25 give 10.
		gridComponent.setHeightByRows(getGridHeight());
		return attributeGrid;
	}

	private FilterConfiguration[] createFilterConfiguration() {
		return new FilterConfiguration[]{
				new FilterConfiguration.Builder().columnId(COLUMN_CODE_ID).create(),
				new FilterConfiguration.Builder().columnId(COLUMN_NAME_ID).create(),
				new ComboBoxFilterConfiguration.Builder<String>()
						.values(AVAILABLE_TYPES)
						.captionGenerator(getTypeCaptionGenerator())
						.columnId(COLUMN_TYPE_ID)
						.create(),
				new FilterConfiguration.Builder().columnId(COLUMN_VALUE_ID).create()
		};
	}

	private ItemCaptionGenerator<String> getTypeCaptionGenerator() {
		return item -> item;
	}

	private double getGridHeight() {
		int attributesSize = dataProvider.getItems().size();
		if (attributesSize == 0) {
			return MINIMUM_VISIBLE_ROWS;
		}
		return Math.min(attributesSize, MAX_VISIBLE_ROWS);
	}

	private String createStyleGenerator(ExtraAttributeGridEntryDto dto) {
		// Values beginning with "$" are references; such rows get the "cascade-cell" style, and
		// null values get none.
		if (dto.getValue() != null && dto.getValue().startsWith("$")) {
			return "cascade-cell";
		}
		return null;
	}

	private void createColumns(FilterGrid<ExtraAttributeGridEntryDto> attributeGrid) {
		createCodeColumn(attributeGrid);
		createNameColumn(attributeGrid);
		createTypeColumn(attributeGrid);
		createValueColumn(attributeGrid);
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		// The "x" column is not made here; it gets a fixed width and is placed last, after the
		// four data columns.
		gridComponent.getColumn("x").setWidth(EXTRA_ACTION_COLUMN_WIDTH);
		gridComponent.setColumnOrder(COLUMN_CODE_ID, COLUMN_NAME_ID, COLUMN_TYPE_ID, COLUMN_VALUE_ID, "x");
	}

	private void createCodeColumn(FilterGrid<ExtraAttributeGridEntryDto> attributeGrid) {
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		// Java generics are erased, so this cast does not fail at runtime for an editor column;
		// only caption, id and width are set through it.
		Grid.Column<ExtraAttributeGridEntryDto, String> column = (Grid.Column<ExtraAttributeGridEntryDto, String>) createColumn(
				() -> gridComponent.addColumn(ExtraAttributeGridEntryDto::getCode),
				() -> gridComponent.addComponentColumn(element -> getCodeTextField(element)));
		column.setCaption(message("common.column.code")).setId(COLUMN_CODE_ID).setWidth(150);
	}

	private TextField getCodeTextField(ExtraAttributeGridEntryDto element) {
		// A row rendered again reuses its holder, keeping the user's typed text and the binding.
		if (uuidToEditableElementsMapping.containsKey(element.getUuid())) {
			return uuidToEditableElementsMapping.get(element.getUuid()).codeTextField;
		} else {
			// Only this method creates a row's holder, so the code column must render a row before
			// the name, type and value columns look up that holder.
			Binder<ExtraAttributeGridEntryDto> binder = new Binder<>();
			binder.setBean(element);
			GridRowEditableElementsHolder holder = new GridRowEditableElementsHolder(binder);
			uuidToEditableElementsMapping.put(element.getUuid(), holder);
			holder.codeTextField = TextFields.createFullSizeTextField();
			holder.binder.forField(holder.codeTextField)
					.withValidator(ValidatorUtils.createNotEmptyTextFieldValidator(message("common.column.code")))
					.bind(ExtraAttributeGridEntryDto::getCode, ExtraAttributeGridEntryDto::setCode);
			return holder.codeTextField;
		}
	}

	private void createNameColumn(FilterGrid<ExtraAttributeGridEntryDto> attributeGrid) {
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		Grid.Column<ExtraAttributeGridEntryDto, String> column = (Grid.Column<ExtraAttributeGridEntryDto, String>) createColumn(
				() -> gridComponent.addColumn(ExtraAttributeGridEntryDto::getName),
				() -> gridComponent.addComponentColumn(element -> getNameTextField(element)));
		column.setCaption(message("common.column.name")).setId(COLUMN_NAME_ID).setWidth(200);
	}

	private TextField getNameTextField(ExtraAttributeGridEntryDto element) {
		// Relies on getCodeTextField having made this row's holder; a missing holder here would be
		// null.
		GridRowEditableElementsHolder holder = uuidToEditableElementsMapping.get(element.getUuid());
		if (Objects.isNull(holder.nameTextField)) {
			holder.nameTextField = TextFields.createFullSizeTextField();
			holder.binder.forField(holder.nameTextField)
					.withValidator(ValidatorUtils.createNotEmptyTextFieldValidator(message("common.column.name")))
					.bind(ExtraAttributeGridEntryDto::getName, ExtraAttributeGridEntryDto::setName);
		}
		return holder.nameTextField;
	}

	private Grid.Column<ExtraAttributeGridEntryDto, ?> createColumn(
			Supplier<Grid.Column<ExtraAttributeGridEntryDto, String>> readSupplier,
			Supplier<Grid.Column<ExtraAttributeGridEntryDto, ?>> editSupplier) {

		// Only one supplier is called, so exactly one column is added to the grid per call.
		return editMode ? editSupplier.get() : readSupplier.get();
	}

	private void createTypeColumn(FilterGrid<ExtraAttributeGridEntryDto> attributeGrid) {
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		Grid.Column<ExtraAttributeGridEntryDto, String> column = (Grid.Column<ExtraAttributeGridEntryDto, String>) createColumn(
				() -> gridComponent.addColumn(ExtraAttributeGridEntryDto::getType),
				() -> gridComponent.addComponentColumn(element -> getTypeComboBox(element)));
		column.setCaption(message("common.column.type")).setId(COLUMN_TYPE_ID).setWidth(200);
	}

	private ComboBox<String> getTypeComboBox(ExtraAttributeGridEntryDto element) {
		GridRowEditableElementsHolder holder = uuidToEditableElementsMapping.get(element.getUuid());
		if (Objects.isNull(holder.typeCombo)) {
			holder.typeCombo = new ComboBox<>();
			holder.typeCombo.setSizeFull();
			holder.typeCombo.setItems(AVAILABLE_TYPES);
			holder.binder.forField(holder.typeCombo)
					.bind(ExtraAttributeGridEntryDto::getType, ExtraAttributeGridEntryDto::setType);
		}
		return holder.typeCombo;
	}

	private void createValueColumn(FilterGrid<ExtraAttributeGridEntryDto> attributeGrid) {
		Grid<ExtraAttributeGridEntryDto> gridComponent = attributeGrid.getGridComponent();
		Grid.Column<ExtraAttributeGridEntryDto, ?> column;
		if (editMode) {
			// Both modes use component columns: an editable combo while editing, a label
			// otherwise.
			column = gridComponent.addComponentColumn(element -> getValueComboBox(
					element));
		} else {
			column = gridComponent.addComponentColumn(
					element -> createFunParField(element.getValue()));
		}
		column.setCaption(message("common.column.value")).setId(COLUMN_VALUE_ID).setExpandRatio(1);
	}

	private String parseValue(String unparsedValue) {
		// Expects a non-null value. A "$" value keeps everything from its first space, including
		// the space; e.g. "$f calc" gives " calc". A "$" value with no space is kept whole.
		return unparsedValue.startsWith("$") ? unparsedValue.substring(Math.max(0, unparsedValue.indexOf(' '))) : unparsedValue;
	}

	private FunParComboBox getValueComboBox(ExtraAttributeGridEntryDto element) {
		GridRowEditableElementsHolder holder = uuidToEditableElementsMapping.get(element.getUuid());
		if (Objects.isNull(holder.valueCombo)) {
			// The current value is added when the dictionary lacks it, so the combo can still show
			// a value that is not in the list; the list returned by the presenter is the one
			// changed.
			List<String> values = ((DomainElementPresenter) presenter).getFuncParamDictionaryType();
			String value = element.getValue();
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
			holder.valueCombo = new FunParComboBox(values);

			holder.binder.forField(holder.valueCombo)
					.withValidator(ValidatorUtils.createNotEmptyTextFieldValidator(message("common.column.value")))
					.bind(ExtraAttributeGridEntryDto::getValue, ExtraAttributeGridEntryDto::setValue);
		}
		return holder.valueCombo;
	}

	private Component createFunParField(String value) {
		HorizontalLayout layout = new HorizontalLayout();
		Label label = new Label(value);
		layout.addComponent(label);
		layout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
		// Expects a non-null value; only "$" values become clickable links.
		if (value.startsWith("$")) {
			layout.addLayoutClickListener(event -> {
				// "$f" marks a function and any other "$" prefix a parameter; e.g. "$f calc" gives
				// FUNCTION with code "calc" after parseValue and trim.
				DomainObjectTypeAttributeValueType type = value.startsWith("$f") ? DomainObjectTypeAttributeValueType.FUNCTION : DomainObjectTypeAttributeValueType.PARAMETER;
				String code = parseValue(value);
				((DomainElementPresenter) presenter).navigateToAttributeRef(type, code.trim());
			});
		}
		return layout;
	}

	private Layout createCloneButtonLayout(Layout layout, String value) {
		// The copied text is trimmed, so "$p rate" is copied as "rate".
		ClipboardButton clipboardButton = ClipboardUtils.addCopyToClipboardButton(layout, value.trim(), true);
		clipboardButton.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
		clipboardButton.addStyleName("clipboard-table");
		clipboardButton.setDescription(
				message("common.clipboard.button.description",
						message("common.clipboard.domain.description")));
		return layout;
	}

	private List<ExtraAttributeGridEntryDto> getFreshGridAttributes() {
		return dto.getExtraAttributes().stream()
				.map(ea -> new ExtraAttributeGridEntryDto(new DomainElementExtraAttrDto(ea), UUID.randomUUID().toString()))
				.collect(Collectors.toList());
	}

	@Override
	protected double getActionCellWidth() {
		return 35;
	}

	@Override
	protected Component generateActionCell(ExtraAttributeGridEntryDto dto) {
		Layout layout = new HorizontalLayout();
		// Editing rows get only a remove button; read rows get a copy-to-clipboard button for the
		// parsed value.
		if (editMode) {
			Button deleteButton = GridButtons.createRemoveButton();
			deleteButton.addClickListener(event -> deleteAttribute(dto));
			layout.addComponent(deleteButton);
			return layout;
		}
		return createCloneButtonLayout(layout, parseValue(dto.getValue()));
	}

	/**
	 * The row's holder is removed too, so isValid no longer checks the deleted row's binder; the
	 * height follows the remaining count with no upper cap, and an empty grid keeps one row.
	 */
	private void deleteAttribute(ExtraAttributeGridEntryDto dto) {
		Collection<ExtraAttributeGridEntryDto> items = dataProvider.getItems();
		items.remove(dto);
		grid.getGridComponent().setHeightByRows(getAttributesGridHeight(items.size()));
		uuidToEditableElementsMapping.remove(dto.getUuid());
		dataProvider.refreshAll();
	}

	private int getAttributesGridHeight(int itemsSize) {
		return itemsSize == 0 ? MINIMUM_VISIBLE_ROWS : itemsSize;
	}

	@Override
	protected ListDataProvider<ExtraAttributeGridEntryDto> createDataProvider() {
		// The field keeps the provider so add, delete, reload and filter can change its item
		// collection and refresh it.
		dataProvider = new ListDataProvider<>(getFreshGridAttributes());
		return dataProvider;
	}

	@Override
	public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
		filter();
	}

	private void filter() {
		// Any earlier filter is cleared first so filters do not stack, and the new one reads the
		// current filter values each time it runs.
		dataProvider.clearFilters();
		dataProvider.setFilter(
				element -> matchesFilterValues(element));
	}

	private boolean matchesFilterValues(ExtraAttributeGridEntryDto element) {
		String codeFilter = normalizeValue((String) grid.getFilterValue(COLUMN_CODE_ID));
		String nameFilter = normalizeValue((String) grid.getFilterValue(COLUMN_NAME_ID));
		String typeFilter = normalizeValue((String) grid.getFilterValue(COLUMN_TYPE_ID));
		String valueFilter = normalizeValue((String) grid.getFilterValue(COLUMN_VALUE_ID));

		// A row passes only when every normalized column value starts with its normalized filter,
		// e.g. code "price_total" matches filter "pri".
		return normalizeValue(element.getCode()).startsWith(codeFilter)
				&& normalizeValue(element.getName()).startsWith(nameFilter)
				&& normalizeValue(element.getType()).startsWith(typeFilter)
				&& normalizeValue(element.getValue()).startsWith(valueFilter);
	}

	private String normalizeValue(String value) {
		return FilterUtils.normalizeValue(value);
	}
}
