/*
 * Shows the collections of one selected domain type in a filterable grid and lets users with the
 * studio modification right add, edit, remove and reorder them. refresh(Integer) stores the type
 * id, reloads rows from the presenter and recomputes which buttons are enabled. Each cell is built
 * per row: read-only rows get a label or a disabled checkbox, and the row being edited gets an
 * input bound to the edit binder. Edit state lives in editableElementHolder, which keeps the
 * edited row and a copy that cancel restores. Reorder state lives in reorderMode, which swaps the
 * row actions for move buttons until the order is saved or cancelled.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.eventbus.EventBus;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.hyperon.ui.event.DomainAddButtonEvent;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractTimeMarkerDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.domain.EditableElementHolder;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;
import pl.dormezo.mpp.util.ui.validator.ValidatorUtils;

/**
 * Studio domain elements module - Display or edit collections.
 *
 */
public class DomainTypeCollectionComponent extends AbstractDomainTypeDetailsComponent<DomainTypeCollectionDto> implements ActionCellBuilder.ActionProvider<DomainTypeCollectionDto> {

    private static final Logger log = LoggerFactory.getLogger(DomainTypeCollectionComponent.class);

    private static final long serialVersionUID = -185903295977985720L;
    /**
     * Codes must be one or more word characters, dots, hyphens, underscores or plus signs. For
     * example "ab.c-1" passes, and "a b" fails because a space is not in the class.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";
    /**
     * Id of the domain type whose collections are listed. It stays null until refresh supplies
     * one, and while it is null isEditionEnabled returns false.
     */
    private Integer typeId;
    private Button reorderButton;
    private Button saveReorderButton;
    private Button cancelReorderButton;
    /**
     * Both helpers are transient and are assigned in the constructor, each receiving this
     * component.
     */
    private transient ActionCellBuilder<DomainTypeCollectionDto> actionCellBuilder;
    private transient DomainTypeCollectionValidator collectionValidator;
    /**
     * True while rows show move up/down buttons instead of the standard actions; it changes only
     * through refreshReorderStatus.
     */
    private boolean reorderMode;


    /**
     * The action builder and validator are assigned before init() runs.
     */
    DomainTypeCollectionComponent(DomainDefinitionPresenter presenter, EventBus eventBus) {
        super(message("domainDefinition.dtc.title"), eventBus);
        this.presenter = presenter;
        this.actionCellBuilder = new ActionCellBuilder<>(this);
        this.collectionValidator = new DomainTypeCollectionValidator(this);
        init();
    }

    @Override
    protected void addSectionButtons() {
        reorderButton = createReorderButton();
        section.addSectionButton(reorderButton);

        saveReorderButton = createSaveReorderButton();
        saveReorderButton.setVisible(false);
        section.addSectionButton(saveReorderButton);

        cancelReorderButton = createCancelReorderButton();
        cancelReorderButton.setVisible(false);
        section.addSectionButton(cancelReorderButton);

        addButton.setEnabled(false);
    }

    @Override
    FilterConfiguration[] createFilterConfiguration() {
        FilterConfiguration[] configuration = new FilterConfiguration[7];
        configuration[0] = new FilterConfiguration.Builder().columnId("code").create();
        configuration[1] = new FilterConfiguration.Builder().columnId("name").create();
        configuration[2] = new FilterConfiguration.Builder().columnId("collectionType").create();
        configuration[3] = new FilterConfiguration.Builder().columnId("modifiedBy").create();
        configuration[4] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("modifiedDate").create();
        configuration[5] = new FilterConfiguration.Builder().columnId("createdBy").create();
        configuration[6] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("createdDate").create();
        return configuration;
    }

    /**
     * Clicking enters reorder mode. The button is enabled only when editing is allowed and at
     * least one row is loaded.
     */
    private Button createReorderButton() {
        Button button = PanelButtons.createLinkReorderButton(event -> refreshReorderStatus(true));
        button.setEnabled(isEditionEnabled() && !dataProvider.getItems().isEmpty());
        return button;
    }

    /**
     * With visible true, add and reorder are hidden and save/cancel are shown; with false, the
     * reverse.
     */
    private void switchReorderButtonsVisibility(boolean visible) {
        addButton.setVisible(!visible);
        reorderButton.setVisible(!visible);
        saveReorderButton.setVisible(visible);
        cancelReorderButton.setVisible(visible);
    }

    private Button createSaveReorderButton() {
        return PanelButtons.createSimpleSaveButton(event -> saveReorder(), message("treeMenu.product.domain.attribute.reorderSave"));
    }

    /**
     * Sends the data provider's current item order, as rearranged by the move buttons, for the
     * current type, then leaves reorder mode.
     */
    private void saveReorder() {
        presenter.saveCollectionOrder(typeId, dataProvider.getItems());
        refreshReorderStatus(false);
    }

    /**
     * reorderMode is set before reloadData, so action cells built during the reload see the new
     * mode.
     */
    private void refreshReorderStatus(boolean visible) {
        switchReorderButtonsVisibility(visible);
        this.reorderMode = visible;
        reloadData();
    }

    /**
     * Leaves reorder mode without sending the rearranged order to the presenter.
     */
    private Button createCancelReorderButton() {
        return PanelButtons.createDefaultCancelButton(event -> {
            refreshReorderStatus(false);
        });
    }

    private boolean isEditionEnabled() {
        // Both conditions are required: with no type selected this is false whatever the user's
        // role.
        return (typeId != null) && (UserRoleChecker.hasHyperonStudioModificationRight());
    }

    @Override
    protected Collection<DomainTypeCollectionDto> getGridData() {
        return presenter.getCollectionList(typeId);
    }

    @Override
    protected AddButtonConfig getAddButtonConfig() {
        return new AddButtonConfig("C", KeyCode.C);
    }

    /**
     * Called when a type is selected. Button states are computed after the reload because the
     * reorder button depends on the number of loaded rows.
     */
    void refresh(Integer selectedTypeId) {
        this.typeId = selectedTypeId;
        reloadData();
        addButton.setEnabled(isEditionEnabled());
        reorderButton.setEnabled(isEditionEnabled() && !dataProvider.getItems().isEmpty());
    }

    @Override
    protected void createColumns(Grid<DomainTypeCollectionDto> grid) {
        grid.addComponentColumn(item ->
                createCodeCell(item))
                .setCaption(message("domainDefinition.dtc.code"))
                .setExpandRatio(2)
                .setSortable(false)
                .setStyleGenerator(item ->
                        addEditableStyle(isCurrentlyEdited(item)))
                .setId("code");

        grid.addComponentColumn(item ->
                createNameCell(item))
                .setCaption(message("domainDefinition.dtc.name"))
                .setExpandRatio(3)
                .setSortable(false)
                .setStyleGenerator(item ->
                        addEditableStyle(isCurrentlyEdited(item)))
                .setId("name");

        grid.addComponentColumn(item ->
                createMultipleCell(item))
                .setCaption(message("domainDefinition.dtc.multiple"))
                .setWidth(87)
                .setSortable(false)
                .setStyleGenerator(item ->
                        addCenterStyle(isCurrentlyEdited(item)))
                .setId("multiple");

        grid.addComponentColumn(item -> createTreeCell(item))
                .setCaption(message("domainDefinition.dtc.tree.show"))
                .setWidth(75)
                .setSortable(false)
                .setStyleGenerator(item ->
                        addCenterStyle(isCurrentlyEdited(item)))
                .setId("visible");

        grid.addComponentColumn(item -> createTypeCodeCell(item))
                .setCaption(message("domainDefinition.dtc.typeCode"))
                .setExpandRatio(1)
                .setSortable(false)
                .setStyleGenerator(item ->
                        addEditableStyle(isCurrentlyEdited(item)))
                .setId("collectionType");

        // The cast to AbstractTimeMarkerDto reaches the audit fields, so the row type must extend
        // it or the cell throws ClassCastException.
        grid.addColumn(item -> ((AbstractTimeMarkerDto) item).getModifiedBy())
                .setCaption(message("common.modifiedBy"))
                .setWidth(108)
                .setSortable(false)
                .setId("modifiedBy");

        grid.addColumn(item -> ((AbstractTimeMarkerDto) item).getModifiedDate(), new DatePresentationProvider())
                .setCaption(message("common.modifiedDate"))
                .setWidth(155)
                .setSortable(false)
                .setId("modifiedDate");

        grid.addColumn(item -> ((AbstractTimeMarkerDto) item).getCreatedBy())
                .setCaption(message("common.createdBy"))
                .setWidth(102)
                .setSortable(false)
                .setId("createdBy");

        grid.addColumn(item -> ((AbstractTimeMarkerDto) item).getCreatedDate(), new DatePresentationProvider())
                .setCaption(message("common.createdDate"))
                .setWidth(155)
                .setSortable(false)
                .setId("createdDate");

        // Column order is applied only after all columns have been added, because it is set by
        // column id.
        grid.setColumnOrder(getColumnsOrder());
    }

    private AbstractComponent createTypeCodeCell(DomainTypeCollectionDto dto) {
        if (isCurrentlyEdited(dto)) {
            // Only the row under edit gets a combo; other rows show the stored type code as text.
            return createTypeCodeComboBox();
        }
        return new Label(dto.getTypeCode());
    }

    private ComboBox<Integer> createTypeCodeComboBox() {
        // Offers every domain type id from the presenter, captioned by its code, and binds the
        // choice to the edited row's collectionTypeId with a not-null check. Empty selection is
        // disallowed, so the combo cannot be cleared.
        ComboBox<Integer> combo = new ComboBox<>();
        combo.setSizeFull();
        combo.setEmptySelectionAllowed(false);
        List<DomainTypeDto> types = presenter.getTypes();
        Map<Integer, String> mapping = getTypeIdToCodeMapping(types);
        combo.setItems(getTypesIds(types));
        combo.setItemCaptionGenerator(mapping::get);
        editableElementHolder.getEditedElementBinder()
                .forField(combo)
                .withValidator(ValidatorUtils.createNotNullIntegerValidator("domainElement.collection.type"))
                .bind(
                        item -> item.getCollectionTypeId(),
                        (item, value) ->
                                item.setCollectionTypeId(value));
        return combo;
    }

    private Map<Integer, String> getTypeIdToCodeMapping(List<DomainTypeDto> types) {
        // Collectors.toMap throws IllegalStateException on a duplicate id and NullPointerException
        // on a null code, so ids must be unique and codes non-null.
        return types.stream()
                .collect(Collectors.toMap(AbstractCommonDto::getId, AbstractCommonDto::getCode));
    }

    private List<Integer> getTypesIds(List<DomainTypeDto> types) {
        return types.stream()
                .map(AbstractCommonDto::getId)
                .collect(Collectors.toList());
    }

    private CheckBox createTreeCell(DomainTypeCollectionDto dto) {
        // The edited row's checkbox is bound to visible. Other rows show a disabled checkbox
        // holding the stored value, so read mode cannot change data.
        CheckBox checkBox = new CheckBox();
        if (isCurrentlyEdited(dto)) {
            editableElementHolder.getEditedElementBinder().forField(checkBox)
                    .bind(
                            item -> item.isVisible(),
                            (item, value) -> item.setVisible(value));
        } else {
            checkBox.setValue(dto.isVisible());
            checkBox.setEnabled(false);
        }
        return checkBox;
    }

    private AbstractComponent createMultipleCell(DomainTypeCollectionDto dto) {
        // Same pattern as the tree cell, but bound to the multiple flag.
        CheckBox checkBox = new CheckBox();
        if (isCurrentlyEdited(dto)) {
            editableElementHolder.getEditedElementBinder().forField(checkBox)
                    .bind(
                            item -> item.isMultiple(),
                            (item, value) -> item.setMultiple(value)
                    );
        } else {
            checkBox.setValue(dto.isMultiple());
            checkBox.setEnabled(false);
        }
        return checkBox;
    }

    private AbstractComponent createNameCell(DomainTypeCollectionDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createNameTextField();
        }
        return new Label(dto.getName());
    }

    private TextField createNameTextField() {
        // Name must be non-empty and at most 255 characters; the validators are checked in the
        // order they are added.
        TextField tf = TextFields.createFullSizeTextField();
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainElement.name"))
                .withValidator(createLengthValidator(
                        "common.incorrect.name.length", 255))
                .bind(
                        item -> ((AbstractCommonDto) item).getName(),
                        (item, value) -> ((AbstractCommonDto) item).setName(value));
        return tf;
    }

    private AbstractComponent createCodeCell(DomainTypeCollectionDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createCodeTextField();
        }
        return new Label(dto.getCode());
    }

    private TextField createCodeTextField() {
        // Code must be non-empty, at most 100 characters and match CODE_REGEX. The field takes
        // focus so typing starts in code when a row enters edit mode.
        TextField tf = TextFields.createFullSizeTextField();
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainTypeCollection.code"))
                .withValidator(createLengthValidator("common.incorrect.code.length", 100))
                .withValidator(createRegexpValidator(CODE_REGEX))
                .bind(
                        item -> ((AbstractCommonDto) item).getCode(),
                        (item, value) -> ((AbstractCommonDto) item).setCode(value));
        tf.focus();
        return tf;
    }

    private String[] getColumnsOrder() {
        return new String[]{
                "code",
                "name",
                "multiple",
                "visible",
                "collectionType",
                "modifiedBy",
                "modifiedDate",
                "createdBy",
                "createdDate",
                "x"
        };
    }

    @Override
    protected DomainTypeCollectionDto createNewElement() {
        // A new row takes the current type and the next position. With three rows loaded,
        // collOrder becomes 4. ListDataProvider.getItems is the whole backing collection, so
        // active filters do not change this count.
        DomainTypeCollectionDto dto = new DomainTypeCollectionDto();
        dto.setTypeId(typeId);
        dto.setCollOrder(dataProvider.getItems().size() + 1);
        return dto;
    }

    @Override
    protected String getViewIdentifier() {
        return "DOMAIN_TYPE_COLLECTION";
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected Component generateActionCell(DomainTypeCollectionDto dto) {
        HorizontalLayout actionCellLayout = actionCellBuilder.createStandardActionCell(dto);
        if (reorderMode) {
            actionCellLayout.removeAllComponents();
            Button moveUpButton = createMoveUpButton(dto);
            Button moveDownButton = createMoveDownButton(dto);

            actionCellLayout.addComponent(moveUpButton);
            actionCellLayout.addComponent(moveDownButton);
        }
        return actionCellLayout;
    }

    private Button createMoveUpButton(DomainTypeCollectionDto dto) {
        // The callback ignores the moved item and index and only calls refreshData. The new order
        // stays in the data provider until saveReorder sends it.
        return GridButtons.createMoveUpButton(dto, dataProvider, (data, index) -> refreshData());
    }

    private Button createMoveDownButton(DomainTypeCollectionDto dto) {
        return GridButtons.createMoveDownButton(dto, dataProvider, (data, index) -> refreshData());
    }

    @Override
    public Consumer<DomainTypeCollectionDto> editAction() {
        // Keeps the original row as the edited element and a copy built from it as the previous
        // state, which cancelAction copies back. Add and reorder are disabled during the edit, and
        // refreshAll redraws so the row switches to inputs.
        return dto -> {
            editableElementHolder = new EditableElementHolder<>(dto, new DomainTypeCollectionDto(dto));
            switchButtonsAfterEdition(false);
            dataProvider.refreshAll();
        };
    }

    @Override
    public Consumer<DomainTypeCollectionDto> removeAction() {
        // Asks the presenter for the domain elements using this collection. Deletion is offered
        // only when the list is empty; otherwise a dialog explains why removal is blocked.
        return dto -> {
            List<DomainElementInfo> elementsColl = presenter.getElementsColl(dto.getId());
            if (elementsColl.isEmpty()) {
                openConfirmRemovalDialog(dto);
            } else {
                createProperInfoDialog(elementsColl);
            }
        };
    }

    private void openConfirmRemovalDialog(DomainTypeCollectionDto dto) {
        // The presenter removes the row only on confirmation; declining leaves everything
        // unchanged.
        ConfirmDialogBox.openConfirmSmallWithMessageAsHtml(message("common.confirmDelete"), message("domainDefinition.dtc.remove.message", dto.getCode()), result -> {
            if (result) {
                log.debug("remove action confirmed");
                presenter.remove(dto);
                refreshViewAfterEdition();
            }
        });
    }

    private void createProperInfoDialog(List<DomainElementInfo> elementsColl) {
        // A non-blank sessions value on any blocking element takes precedence, showing the session
        // notice instead of the element list.
        if (isPublishSessionNeeded(elementsColl)) {
            openPublishInfoDialog();
        } else {
            openRemoveActionNotAllowedDialog(elementsColl);
        }
    }

    private boolean isPublishSessionNeeded(List<DomainElementInfo> elementsColl) {
        // StringUtils.isNotBlank treats null, empty and whitespace-only values as no session. For
        // example, values " " and "s1" give true because of the second.
        return elementsColl.stream()
                .map(DomainElementInfo::getSessions)
                .anyMatch(StringUtils::isNotBlank);
    }

    private void openPublishInfoDialog() {
        InfoDialogBox.openInfoSmall(
                message("dov.product.regionDetach.sessionActive.dialog.title"),
                message("dov.product.regionDetach.sessionActive.dialog.msg")
        );
    }

    private void openRemoveActionNotAllowedDialog(List<DomainElementInfo> elementsColl) {
        // The label and grid split the height 1:9 inside a resizable 800 by 400 pixel dialog.
        VerticalLayout layout = Layouts.fullSizeVerticalLayout();
        Label label = new Label(message("domainDefinition.dtc.remove.invalid.message"));
        layout.addComponent(label);
        layout.setExpandRatio(label, 1f);
        Grid<DomainElementInfo> infoGrid = createBlockingRemovalInfoGrid(elementsColl);
        infoGrid.setSizeFull();
        layout.addComponent(infoGrid);
        layout.setExpandRatio(infoGrid, 9f);
        new InfoDialogBox.InfoDialogBoxBuilder()
                .withCaption(message("common.deleteNotAllowed"))
                .withBody(layout)
                .withWidth(800f)
                .withHeight(400f)
                .withUnit(Sizeable.Unit.PIXELS)
                .withResizable(true)
                .build().open();
    }

    private Grid<DomainElementInfo> createBlockingRemovalInfoGrid(List<DomainElementInfo> elementsColl) {
        // Lists the path and region version of each blocking element, with the height fixed at ten
        // rows. The local dataProvider shadows the component's field and serves only this grid.
        Grid<DomainElementInfo> infoGrid = Grids.nestedHyperonGrid();
        infoGrid.setHeightByRows(10);
        infoGrid.addColumn(item -> item.getPath())
                .setCaption(message("common.path"))
                .setExpandRatio(6);
        infoGrid.addColumn(item -> item.getRegionVersion())
                .setCaption(message("common.version"))
                .setExpandRatio(4);
        ListDataProvider<DomainElementInfo> dataProvider = new ListDataProvider<>(elementsColl);
        infoGrid.setDataProvider(dataProvider);
        return infoGrid;
    }

    @Override
    public Consumer<DomainTypeCollectionDto> saveAction() {
        // When validation fails nothing is saved and the row stays in edit mode. On success the
        // view refreshes and a DomainAddButtonEvent with true is posted on the event bus.
        return dto -> {
            if (isValid()) {
                presenter.save(dto);
                refreshViewAfterEdition();
                eventBus.post(new DomainAddButtonEvent(true));
            }
        };
    }

    private boolean isValid() {
        // Validation reads the edit binder, so it needs an edit in progress; editableElementHolder
        // is null in read mode.
        return collectionValidator.isValid(editableElementHolder.getEditedElementBinder());
    }

    @Override
    public Consumer<DomainTypeCollectionDto> cancelAction() {
        // Existing rows get their fields copied back from the snapshot taken in editAction. New
        // rows are dropped from the backing list instead, and then the same event as a successful
        // save is posted.
        return dto -> {
            if (!dto.isNew()) {
                dto.copy(editableElementHolder.getPreviousElement());
            } else {
                dataProvider.getItems().remove(dto);
            }
            refreshViewAfterEdition();
            eventBus.post(new DomainAddButtonEvent(true));
        };
    }

    @Override
    void switchButtonsAfterEdition(boolean enable) {
        // editAction calls this with false; add and reorder are always switched together.
        addButton.setEnabled(enable);
        reorderButton.setEnabled(enable);
    }

    @Override
    public boolean isReadMode() {
        // Read mode means no edit holder exists at all.
        return Objects.isNull(editableElementHolder);
    }

    @Override
    public boolean isCurrentlyEdited(DomainTypeCollectionDto dto) {
        // Rows are matched by id using Objects.equals, so a different object with the same id
        // counts as edited, and two null ids also match.
        return Objects.nonNull(editableElementHolder) && editableElementHolder.isCurrentlyEdited(dto, (o1, o2) ->
                Objects.equals(o1.getId(), o2.getId()));
    }

    boolean isMoreThanOneElementPerCollection(DomainTypeCollectionDto dto) {
        // Presenter query keyed by this collection's id.
        return presenter.isMoreThanOneElementPerCollection(dto.getId());
    }

    boolean isCollectionUsedInConfiguration(DomainTypeCollectionDto data) {
        return presenter.isCollectionUsedInConfiguration(data.getId());
    }

    boolean isUniqueCodeInCollection(DomainTypeCollectionDto data) {
        // Passes the type id, the code and the row's own id to the presenter.
        return presenter.isUniqueCodeInCollection(data.getTypeId(), data.getCode(), data.getId());
    }

    @SuppressWarnings("Duplicates")
    @Override
    void filter() {
        // Previous filters are cleared first, so only one predicate is active. It re-reads the
        // current filter values each time it runs.
        this.dataProvider.clearFilters();
        this.dataProvider.setFilter(item ->
                matchesFilterValues(item));
    }

    private boolean matchesFilterValues(DomainTypeCollectionDto dto) {
        // All three text filters and the audit-column check must match. Each text filter must be a
        // prefix of the row's normalized value, so after normalization "ab" matches "abc" but not
        // "cab".
        String codeFilter = normalizeFilterValue((String) grid.getFilterValue("code"));
        String nameFilter = normalizeFilterValue((String) grid.getFilterValue("name"));
        String collectionTypeFilter = normalizeFilterValue((String) grid.getFilterValue("collectionType"));
        return normalizeFilterValue(dto.getCode()).startsWith(codeFilter) &&
            normalizeFilterValue(dto.getName()).startsWith(nameFilter) &&
            normalizeFilterValue(dto.getTypeCode()).startsWith(collectionTypeFilter) &&
            matchesModifiedAndCreatedColumns(dto);
    }
}
