/*
 * Shows and edits the attributes of one selected domain type in a filterable grid, using the
 * presenter for all loading, saving, removal, erasing and reordering. refresh stores the type id
 * and reloads, and that id then gates editing and reordering. edit puts a row into the shared
 * editableElementHolder with a copy of it, and the cell factories then render bound editors for
 * that row only. Saving validates through the binder, works out group and attribute order from the
 * loaded rows, and may open a dialog when the default value changed. Cancel restores the copy or
 * drops a new row.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.eventbus.EventBus;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.hyperon.ui.event.DomainAddButtonEvent;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractTimeMarkerDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.domain.EditableElementHolder;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

@Slf4j
class DomainTypeAttributeComponent extends AbstractDomainTypeDetailsComponent<DomainTypeAttributeDto> implements ActionCellBuilder.ActionProvider<DomainTypeAttributeDto> {
    private static final long serialVersionUID = -8709221617317317648L;

    /**
     * Builds the standard per-row action buttons by calling back into this component's action
     * consumers.
     */
    private transient ActionCellBuilder<DomainTypeAttributeDto> actionCellBuilder;

    /**
     * Validates the edited row's binder when a save is requested.
     */
    private transient DomainTypeAttributeValidator attributeValidator;

    /**
     * Kept as a field so refresh and switchButtonsAfterEdition can enable or disable it after it
     * is created in addSectionButtons.
     */
    private Button reorderButton;

    /**
     * Id of the type whose attributes are shown; null until refresh is called, which keeps editing
     * and reordering disabled.
     */
    private Integer typeId;

    DomainTypeAttributeComponent(DomainDefinitionPresenter presenter, EventBus eventBus) {
        super(message("domainDefinition.dta.title"), eventBus);
        this.presenter = presenter;
        this.actionCellBuilder = new ActionCellBuilder<>(this);
        this.attributeValidator = new DomainTypeAttributeValidator(this);
        // init() is called last so the presenter and helpers are already assigned for any
        // overridden method it reaches.
        init();
    }

    @Override
    protected Collection<DomainTypeAttributeDto> getGridData() {
        return presenter.getAttributeList(typeId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void createColumns(Grid<DomainTypeAttributeDto> grid) {
        //column group name
        grid.addComponentColumn(this::createGroupCell)
                .setCaption(message("domainDefinition.dta.group"))
                .setExpandRatio(1)
                .setSortable(false)
                .setStyleGenerator(dto -> addEditableStyle(isCurrentlyEdited(dto)))
                .setId("groupName");
        //code column
        grid.addComponentColumn(this::createCodeCell)
                .setCaption(message("domainDefinition.dta.code"))
                .setExpandRatio(2)
                .setSortable(false)
                .setStyleGenerator(dto -> addEditableStyle(isCurrentlyEdited(dto)))
                .setId("code");
        //name column
        grid.addComponentColumn(this::createNameCell)
                .setCaption(message("domainDefinition.dta.name"))
                .setExpandRatio(3)
                .setSortable(false)
                .setStyleGenerator(dto -> addEditableStyle(isCurrentlyEdited(dto)))
                .setId("name");
        //default value column
        grid.addComponentColumn(this::createDefaultValueCell)
                .setCaption(message("domainDefinition.dta.default"))
                .setExpandRatio(3)
                .setSortable(false)
                .setStyleGenerator(dto -> addEditableStyle(isCurrentlyEdited(dto)))
                .setId("value");
        //modifiedBy column
        grid.addColumn(AbstractTimeMarkerDto::getModifiedBy)
                .setCaption(message("common.modifiedBy"))
                .setWidth(108)
                .setSortable(false)
                .setId("modifiedBy");
        //modifiedDate column
        grid.addColumn(AbstractTimeMarkerDto::getModifiedDate, new DatePresentationProvider())
                .setCaption(message("common.modifiedDate"))
                .setWidth(155)
                .setSortable(false)
                .setId("modifiedDate");
        //createdBy column
        grid.addColumn(AbstractTimeMarkerDto::getCreatedBy)
                .setCaption(message("common.createdBy"))
                .setWidth(102)
                .setSortable(false)
                .setId("createdBy");
        //createdDate column
        grid.addColumn(AbstractTimeMarkerDto::getCreatedDate, new DatePresentationProvider())
                .setCaption(message("common.createdDate"))
                .setWidth(155)
                .setSortable(false)
                .setId("createdDate");

        // The ids passed here must match the setId values above; "x" is not created in this
        // method.
        grid.setColumnOrder(getColumns());
    }

    private AbstractComponent createGroupCell(DomainTypeAttributeDto dto) {
        // Only the row held in editableElementHolder gets a combo; every other row gets a fresh
        // label each time the grid renders.
        if (isCurrentlyEdited(dto)) {
            return createGroupComboBox();
        }
        return new Label(dto.getGroupName());
    }

    /**
     * Offers the groups already in the grid and lets the user type a new one, bound to the edited
     * row's group name.
     */
    private ComboBox<String> createGroupComboBox() {
        ComboBox<String> combo = new ComboBox<>();
        combo.setSizeFull();
        combo.setItems(getExistingGroups());
        // An empty selection is allowed, so an attribute may be saved without a group.
        combo.setEmptySelectionAllowed(true);
        combo.setNewItemProvider(this::resolveNewGroup);
        editableElementHolder.getEditedElementBinder().forField(combo)
                .bind(DomainTypeAttributeDto::getGroupName,
                        DomainTypeAttributeDto::setGroupName);
        return combo;
    }

    /**
     * Collects distinct non-blank group names from all loaded rows; blank names become null in
     * getGroupName and are then dropped by the isNotBlank filter.
     */
    private Set<String> getExistingGroups() {
        return dataProvider.getItems().stream()
                .map(this::getGroupName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    private String getGroupName(DomainTypeAttributeDto dto) {
        String groupName = dto.getGroupName();
        if (StringUtils.isBlank(groupName)) {
            return null;
        }
        return groupName;
    }

    /**
     * Typed group names that are blank are rejected, so whitespace cannot become a new group.
     */
    private Optional<String> resolveNewGroup(String newValue) {
        if (StringUtils.isBlank(newValue)) {
            return Optional.empty();
        }
        return Optional.of(newValue);
    }

    private AbstractComponent createCodeCell(DomainTypeAttributeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createCodeTextField();
        }
        return new Label(dto.getCode());
    }

    private TextField createCodeTextField() {
        TextField tf = TextFields.createFullSizeTextField();
        // The code must be non-empty and at most 100 characters before the binder accepts it.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainTypeAttribute.code"))
                .withValidator(createLengthValidator("common.incorrect.code.length", 100))
                .bind(AbstractCommonDto::getCode,
                        AbstractCommonDto::setCode);
        // Focus goes to the code field when the row switches into edit mode.
        tf.focus();
        return tf;
    }

    private AbstractComponent createNameCell(DomainTypeAttributeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createNameTextField();
        }
        return new Label(dto.getName());
    }

    private TextField createNameTextField() {
        TextField tf = TextFields.createFullSizeTextField();
        // The name must be non-empty and at most 255 characters.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainTypeAttribute.name"))
                .withValidator(createLengthValidator("common.incorrect.code.length", 255))
                .bind(AbstractCommonDto::getName,
                        AbstractCommonDto::setName);
        return tf;
    }

    private AbstractComponent createDefaultValueCell(DomainTypeAttributeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createDefaultValueComboBox();
        }
        // Read mode shows the value held inside the default value object.
        return new Label(dto.getDefaultValue().getValue());
    }

    /**
     * Offers the presenter's list and accepts any typed text as a new item, unlike the group
     * combo, which rejects blanks.
     */
    private ComboBox<String> createDefaultValueComboBox() {
        ComboBox<String> combo = new ComboBox<>();
        combo.setSizeFull();
        List<String> values = presenter.getFunParamList();
        String value = editableElementHolder.getCurrentlyEditedElement().getValue();
        // The row's current value is appended when it is missing from the list, so the combo can
        // show it as selected.
        if (value != null && !values.contains(value)) {
            values.add(value);
        }
        combo.setDataProvider(new ListDataProvider<>(values));
        combo.setNewItemProvider(Optional::of);
        editableElementHolder.getEditedElementBinder().forField(combo)
                .bind(DomainTypeAttributeDto::getValue,
                        DomainTypeAttributeDto::setValue);
        return combo;
    }

    /**
     * Column order for the grid; the first eight ids are the same ones that
     * createFilterConfiguration targets.
     */
    private String[] getColumns() {
        return new String[]{
                "groupName",
                "code",
                "name",
                "value",
                "modifiedBy",
                "modifiedDate",
                "createdBy",
                "createdDate",
                "x"
        };
    }

    private Button createReorderButton() {
        Button button = PanelButtons.createLinkReorderButton(event -> showReorderPopup());
        // Reorder starts enabled only when editing is allowed and the grid has rows.
        button.setEnabled(isReorderButtonEnabled());
        return button;
    }

    private void showReorderPopup() {
        log.debug("starting reorder action");
        // Loads the current order for the selected type and hands it to the popup to be edited.
        Map<String, List<String>> data = presenter.getAttributeOrder(typeId);
        DomainTypeAttributeOrderComponent orderComponent = new DomainTypeAttributeOrderComponent(data);
        orderComponent.setHandler(result -> {
            // Only a confirmed popup saves the new group order and the attributes per group and
            // then reloads; a cancelled one changes nothing.
            if (result) {
                presenter.saveAttributeOrder(typeId, orderComponent.getGroupOrder(), orderComponent.getGroupsAndAttributes());
                reloadData();
            }
        });
        orderComponent.open();
    }

    void refresh(Integer selectedTypeId) {
        // The type id is stored before reloading so the reload and the enable checks below use the
        // new type.
        this.typeId = selectedTypeId;
        reloadData();
        addButton.setEnabled(isEditionEnabled());
        // Runs after reloadData so the check for an empty grid sees the rows just loaded for this
        // type.
        reorderButton.setEnabled(isReorderButtonEnabled());
    }

    private boolean isReorderButtonEnabled() {
        return isEditionEnabled() && !dataProvider.getItems().isEmpty();
    }

    private boolean isEditionEnabled() {
        // A null id short-circuits before the presenter is asked; the root type and users without
        // modification rights also get read-only mode.
        return typeId != null && presenter.isSelectedTypeNotRoot(typeId) && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private Button createClearButton(DomainTypeAttributeDto dto) {
        Button clearRowButton = GridButtons.createClearButton();
        clearRowButton.addClickListener(event -> clearAction(dto));
        return clearRowButton;
    }

    /**
     * Erasing is refused while any element using the attribute is open in a session; otherwise the
     * user is asked to confirm.
     */
    private void clearAction(DomainTypeAttributeDto dto) {
        log.debug("clearing button clicked for attribute:{}", dto);
        List<DomainElementInfo> edited = presenter.getElementsInOpenSession(dto.getId());
        if (edited.isEmpty()) {
            openClearActionConfirmPopup(dto);
        } else {
            showNotAvailableClearActionPopup(edited);
        }
    }

    private void openClearActionConfirmPopup(DomainTypeAttributeDto dto) {
        // The confirm text reports how many elements use the attribute, and the notification
        // reports the count that eraseAttribute returns.
        List<DomainElementInfo> edited = presenter.getElementsAttr(dto.getId());
        ConfirmDialogBox.openConfirmSmallDialog(
                message("domainDefinition.dta.attribute.erase.confirm"),
                message("domainDefinition.dta.attribute.erase.info", edited.size()),
                result -> {
                    if (result) {
                        int howMany = presenter.eraseAttribute(dto);
                        Notification.show(message("domainDefinition.dta.attribute.erase.result", howMany));
                        reloadData();
                    }
                }
        );
    }

    private void showNotAvailableClearActionPopup(List<DomainElementInfo> elementsInOpenedSession) {
        // Each element's sessions string is split on commas and the pieces gathered into a set, so
        // "s1,s2" and "s2" give {s1, s2}; the pieces are not trimmed.
        Set<String> concatenatedElements = elementsInOpenedSession.stream()
                .flatMap(element -> Stream.of(element.getSessions().split(",")))
                .collect(Collectors.toSet());
        new InfoDialogBox.InfoDialogBoxBuilder()
                .withCaption(message("domainDefinition.dta.attribute.erase.title"))
                .withBody(new Label(message("domainDefinition.dta.attribute.erase.message", elementsInOpenedSession.size(), concatenatedElements.toString())))
                .build().open();
    }

    private void openConfirmRemovalDialog(DomainTypeAttributeDto dto) {
        // Removal is only offered after remove found no elements using the attribute.
        ConfirmDialogBox.openConfirm(message("common.confirmDelete"), message("domainDefinition.dta.remove.message", dto.getCode()),
                result -> {
                    if (result) {
                        log.debug("remove action confirmed");
                        presenter.remove(dto);
                        refreshViewAfterEdition();
                    }

                });
    }

    /**
     * Lists the elements that block removal in a resizable 800 by 400 pixel dialog.
     */
    private void openRemoveActionNotAllowedDialog(List<DomainElementInfo> elementsColl) {
        Label label = new Label(message("domainDefinition.dta.remove.invalid.message"));
        Grid<DomainElementInfo> infoGrid = createBlockingRemovalInfoGrid(elementsColl);
        infoGrid.setSizeFull();
        VerticalLayout removeActionLayout = new VerticalLayout(label, infoGrid);
        removeActionLayout.setSizeFull();
        // The grid gets an expand ratio of 9 so it takes most of the height and the label stays
        // small.
        removeActionLayout.setExpandRatio(infoGrid, 9F);

        new InfoDialogBox.InfoDialogBoxBuilder()
                .withCaption(message("common.deleteNotAllowed"))
                .withBody(removeActionLayout)
                .withWidth(800)
                .withHeight(400)
                .withUnit(Sizeable.Unit.PIXELS)
                .withResizable(true)
                .build().open();
    }

    private Grid<DomainElementInfo> createBlockingRemovalInfoGrid(List<DomainElementInfo> elementsColl) {
        Grid<DomainElementInfo> infoGrid = Grids.nestedHyperonGrid();
        // Shows ten rows, and longer lists scroll.
        infoGrid.setHeightByRows(10D);
        infoGrid.addColumn(DomainElementInfo::getPath)
                .setCaption(message("common.path"))
                .setExpandRatio(5);
        infoGrid.addColumn(DomainElementInfo::getRegionVersion)
                .setCaption(message("common.version"))
                .setExpandRatio(3);
        infoGrid.addColumn(DomainElementInfo::getSessions)
                .setCaption(message("domainDefinition.dta.remove.sessions"))
                .setExpandRatio(2);
        ListDataProvider<DomainElementInfo> dataProvider = new ListDataProvider<>(elementsColl);
        infoGrid.setDataProvider(dataProvider);
        return infoGrid;
    }

    @Override
    void switchButtonsAfterEdition(boolean enable) {
        addButton.setEnabled(enable);
        reorderButton.setEnabled(enable);
    }

    /**
     * Saves with the action chosen by the caller and passes the default value from before the
     * edit.
     */
    void save(DomainTypeAttributeDto dto, DomainTypeAttributeActions action) {
        presenter.save(dto, action, getPreviousElementValue());
        refreshViewAfterEdition();
    }

    private DomainTypeValueDto getPreviousElementValue() {
        // Returns null when there is no previous element, so presenter.save gets no earlier value.
        return editableElementHolder.getPreviousElement() == null ? null : editableElementHolder.getPreviousElement().getDefaultValue();
    }

    private void saveAttribute(DomainTypeAttributeDto dto) {
        // Group and attribute order come from the rows currently loaded in the grid, not from the
        // presenter.
        int[] orderQuantity = getGroupOrder(dto.getGroupName(), dto.getCode());
        dto.setGroupOrder(orderQuantity[0]);
        // An existing row keeps its attribute order; a new row goes after the other rows counted
        // in its group.
        if (dto.isNew()) {
            dto.setAttrOrder(orderQuantity[1] + 1);
        }
        // A changed default value is handed to DefaultAttributeValueChangeDialogBox; otherwise the
        // row is saved with NO_CHANGES.
        if (isDefaultValueChanged(dto)) {
            DefaultAttributeValueChangeDialogBox.openDialogBox(this, dto);
        } else {
            presenter.save(dto, DomainTypeAttributeActions.NO_CHANGES, null);
            refreshViewAfterEdition();
        }
    }

    /**
     * result[0] is the group order and result[1] the number of other rows in the same group; rows
     * with the same code as the saved row are skipped, so the edited row does not count itself.
     * Example: rows A/0/x, A/0/y, B/1/z and a new row w in group A give [0, 2], so its attribute
     * order is 3. A new row in group C gives no matches, maxOrder 1, and so [2, 0].
     */
    private int[] getGroupOrder(String groupName, String attrCode) {
        int[] result = new int[2];
        int maxOrder = -1;
        for (DomainTypeAttributeDto attribute : dataProvider.getItems()) {
            if (attribute.getGroupOrder() > maxOrder) {
                maxOrder = attribute.getGroupOrder();
            }
            // StringUtils.equals treats two null group names as equal, so rows with no group form
            // one group.
            if (StringUtils.equals(attribute.getGroupName(), groupName) && !StringUtils.equals(attribute.getCode(), attrCode)) {
                result[0] = attribute.getGroupOrder();
                result[1]++;
            }
        }
        // When no other row is in the group and the grid has any rows, the group gets one more than
        // the highest order seen. On an empty grid maxOrder stays -1 and the order stays 0.
        if (result[1] == 0 && maxOrder != -1) {
            result[0] = maxOrder + 1;
        }
        return result;
    }

    private boolean isDefaultValueChanged(DomainTypeAttributeDto data) {
        // A new row always counts as changed; an existing row is compared with the default value
        // of the copy taken in edit.
        return data.isNew() ||
                !data.getDefaultValue().equals(editableElementHolder.getPreviousElement().getDefaultValue());

    }

    private boolean isValid() {
        return attributeValidator.isValid(editableElementHolder.getEditedElementBinder());
    }

    boolean isUniqueCode(DomainTypeAttributeDto data) {
        // Unique means no other attribute of the same type has this code; the row's own id is
        // passed so it is not counted against itself.
        return presenter.isUniqueCodeInAttribute(data.getTypeId(), data.getCode(), data.getId());
    }

    DomainTypeValueDto getPreviousElementDefaultValue() {
        // Assumes an edit is in progress, because it reads the previous element without a null
        // check.
        return editableElementHolder.getPreviousElement().getDefaultValue();
    }

    @Override
    public Consumer<DomainTypeAttributeDto> cancelAction() {
        return this::cancel;
    }

    private void cancel(DomainTypeAttributeDto dto) {
        // An existing row is reset from the copy taken in edit; a new row has no stored state, so
        // it is only taken out of the grid's items.
        if (!dto.isNew()) {
            dto.copy(editableElementHolder.getPreviousElement());
        } else {
            dataProvider.getItems().remove(dto);
        }
        refreshViewAfterEdition();
        // Posts the event with true once editing ends; saveAction posts the same event after a
        // save.
        eventBus.post(new DomainAddButtonEvent(true));
    }

    @Override
    public boolean isReadMode() {
        // Read mode means no row is held for editing.
        return Objects.isNull(editableElementHolder);
    }

    @Override
    public boolean isCurrentlyEdited(DomainTypeAttributeDto dto) {
        // Rows are matched by id, so two rows that both have a null id also count as the same row.
        return Objects.nonNull(editableElementHolder) &&
                editableElementHolder.isCurrentlyEdited(dto, (o1, o2) -> Objects.equals(o1.getId(), o2.getId()));
    }

    @Override
    protected String getViewIdentifier() {
        return "DOMAIN_TYPE_ATTR";
    }

    @Override
    protected AbstractDomainTypeDetailsComponent.AddButtonConfig getAddButtonConfig() {
        return new AbstractDomainTypeDetailsComponent.AddButtonConfig("A", KeyCode.A);
    }

    @Override
    public Consumer<DomainTypeAttributeDto> saveAction() {
        return dto -> {
            // When validation fails nothing is saved and the row stays in edit mode.
            if (isValid()) {
                saveAttribute(dto);
                eventBus.post(new DomainAddButtonEvent(true));
            }
        };
    }

    @Override
    public Consumer<DomainTypeAttributeDto> removeAction() {
        return this::remove;
    }

    private void remove(DomainTypeAttributeDto dto) {
        // Removal is blocked while any element uses the attribute; the blocking elements are then
        // listed instead of a confirm dialog.
        List<DomainElementInfo> elementsAttr = presenter.getElementsAttr(dto.getId());
        if (elementsAttr.isEmpty()) {
            openConfirmRemovalDialog(dto);
        } else {
            openRemoveActionNotAllowedDialog(elementsAttr);
        }
    }

    @Override
    public Consumer<DomainTypeAttributeDto> editAction() {
        return this::edit;
    }

    private void edit(DomainTypeAttributeDto dto) {
        // The second argument is a copy of the row; cancel restores from it and the save path
        // compares the default value with it.
        editableElementHolder = new EditableElementHolder<>(dto, new DomainTypeAttributeDto(dto));
        switchButtonsAfterEdition(false);
        // refreshAll makes the grid render again, so the edited row's cells switch to editors.
        dataProvider.refreshAll();
    }

    @Override
    protected Component generateActionCell(DomainTypeAttributeDto dto) {
        HorizontalLayout actionCellLayout = actionCellBuilder.createStandardActionCell(dto);
        // The clear button is added only in read mode, which is why the cell is wider then.
        if (isReadMode()) {
            Button clearButton = createClearButton(dto);
            actionCellLayout.addComponent(clearButton);
        }
        return actionCellLayout;
    }

    @Override
    protected double getActionCellWidth() {
        // 120 pixels fits the standard buttons plus clear in read mode; 74 pixels fits the
        // edit-mode cell.
        return isReadMode() ? 120D : 74D;
    }

    @Override
    protected void addSectionButtons() {
        reorderButton = createReorderButton();
        section.addSectionButton(reorderButton);
        // Add stays disabled until refresh selects a type where editing is allowed.
        addButton.setEnabled(false);
    }

    @Override
    protected DomainTypeAttributeDto createNewElement() {
        DomainTypeAttributeDto dto = new DomainTypeAttributeDto();
        // A new attribute is tied to the selected type so the uniqueness check and save use that
        // type.
        dto.setTypeId(typeId);
        return dto;
    }

    @Override
    FilterConfiguration[] createFilterConfiguration() {
        // One entry for each data column, using the same ids as getColumns; the two date columns
        // use range filters and the action column has none.
        FilterConfiguration[] configuration = new FilterConfiguration[8];
        configuration[0] = new FilterConfiguration.Builder().columnId("groupName").create();
        configuration[1] = new FilterConfiguration.Builder().columnId("code").create();
        configuration[2] = new FilterConfiguration.Builder().columnId("name").create();
        configuration[3] = new FilterConfiguration.Builder().columnId("value").create();
        configuration[4] = new FilterConfiguration.Builder().columnId("modifiedBy").create();
        configuration[5] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("modifiedDate").create();
        configuration[6] = new FilterConfiguration.Builder().columnId("createdBy").create();
        configuration[7] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("createdDate").create();
        return configuration;
    }

    @Override
    void filter() {
        // The single predicate reads the grid's filter values each time it runs, so the current
        // filter values are used whenever the provider filters.
        dataProvider.clearFilters();
        dataProvider.setFilter(dto -> matchesFilterValues(dto));
    }

    private boolean matchesFilterValues(DomainTypeAttributeDto dto) {
        String groupFilter = normalizeFilterValue(grid.getFilterValue("groupName"));

        String codeFilter = normalizeFilterValue(grid.getFilterValue("code"));
        String nameFilter = normalizeFilterValue(grid.getFilterValue("name"));
        String defaultValueFilter = normalizeFilterValue(grid.getFilterValue("value"));

        // Each text column is a prefix match on normalized values; the default value column
        // matches the ref name of the default value, and the audit columns are checked by
        // matchesModifiedAndCreatedColumns.
        return normalizeFilterValue(dto.getGroupName()).startsWith(groupFilter)
                && normalizeFilterValue(dto.getCode()).startsWith(codeFilter)
                && normalizeFilterValue(dto.getName()).startsWith(nameFilter)
                && normalizeFilterValue(dto.getDefaultValue().getRefName()).startsWith(defaultValueFilter)
                && matchesModifiedAndCreatedColumns(dto);
    }
}
