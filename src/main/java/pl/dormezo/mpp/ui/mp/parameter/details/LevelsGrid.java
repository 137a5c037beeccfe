/*
 * Shows a parameter's levels in a Vaadin grid, either as plain read-only columns or, in edit mode,
 * as per-row editors bound to the level objects. Each level gets an EditableComponentsHolder,
 * keyed by a LevelIdentifier made of its id and temporary id, which owns a Binder whose bean is
 * the level itself and caches that row's editors once created. The grid rows are LevelDto copies
 * kept in a ListDataProvider. Subclasses supply the levels, extra columns, validation messages and
 * hooks for code changes, removal and level switching. Add, remove, move and switch actions update
 * both the parameter and the data provider, then refresh the grid.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.google.common.eventbus.EventBus;
import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import io.oblevik.runtime.helper.ConstantsUtil;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.Messages;

/**
 * Most of the components are shared between single dimension parameter and matrix parameter
 */
public abstract class LevelsGrid<T extends ParameterLevelDto> extends HyperonGrid<LevelDto> {

    private static final long serialVersionUID = 3029192280787139400L;

    /**
     * Caps the grid height in rows; levels beyond this count are reached by scrolling.
     */
    private static final int MAX_VISIBLE_LEVELS = 10;

    private static final String UNIQUE_CODE_MSG = "parametrization.parameters.levels.properties.uniqueCode";
    private static final String COLUMN_NAME_MSG = "parametrization.parameters.levels.properties.columnName";
    private static final String VALUE_TYPE_MSG = "parametrization.parameters.levels.properties.valueType";
    private static final String ACTION_MSG = "parametrization.parameters.levels.properties.property.action";

    /**
     * Package-visible style that centres cell content; used here for the action column.
     */
    static final String CENTER_STYLE = "v-align-center";

    /**
     * Both flags are read from the view once in the constructor, and editMode picks the column set
     * only during init, so changing mode needs a new grid.
     */
    private boolean editMode;
    private boolean slaveParam;

    @Getter
    private transient ParameterDetailsView view;
    @Getter
    private transient ParameterDto parameter;
    @Getter
    private ListDataProvider<LevelDto> levelDataProvider;

    /* Map of all components in all rows in the LevelGrid */
    private transient Map<LevelIdentifier, EditableComponentsHolder> identifierToComponentsMapping;

    /* Common event bus */
    @Getter
    private transient EventBus eventBus;

    /**
     * init calls the abstract getProperParameterLevels and the column hooks from inside this
     * constructor, before the subclass's own fields are initialised, so those overrides can rely
     * only on state set here.
     */
    LevelsGrid(final ParameterDetailsView view, EventBus eventBus) {
        this.view = view;

        this.parameter = view.getParameter();
        this.editMode = view.isEdited();
        this.slaveParam = view.isSlaveParameter();
        this.identifierToComponentsMapping = new HashMap<>();
        this.eventBus = eventBus;

        init();
    }

    private void init() {
        setWidth(100f, Sizeable.Unit.PERCENTAGE);
        setHeightByRows(getVisibleRowsCount());

        // getLevels also creates a holder for every level, and this must happen before
        // createColumns because the editable column generators look rows up in the holder map.
        levelDataProvider = new ListDataProvider<>(getLevels());
        setDataProvider(levelDataProvider);

        createColumns();
        setGridProperties();
    }

    protected abstract List<T> getProperParameterLevels();

    /* package*/ Map<LevelIdentifier, EditableComponentsHolder> getIdentifierToComponentsMapping() {
        return identifierToComponentsMapping;
    }

    /**
     * Builds one holder and one grid row per level, in the order the subclass returns them.
     */
    private List<LevelDto> getLevels() {
        List<LevelDto> list = new ArrayList<>();
        List<T> levelsDto = getProperParameterLevels();

        for (T parameterLevelDto : levelsDto) {
            createHolder(parameterLevelDto);
            LevelDto map = map(parameterLevelDto);
            list.add(map);
        }

        return list;
    }

    /* package*/ int getVisibleRowsCount() {
        // An empty level list still reserves one row; otherwise the height follows the count up to
        // the cap, e.g. 4 levels give 4 rows and 25 give 10.
        int levelsCount = getProperParameterLevels().size();
        if (levelsCount == 0) {
            return 1;
        } else {
            return Math.min(levelsCount, MAX_VISIBLE_LEVELS);
        }
    }

    /**
     * The id and new temporary id copied here form the row's lookup key, so they must match the
     * key createHolder builds from the same level.
     */
    protected LevelDto map(T dto) {
        LevelDto levelDto = new LevelDto();
        levelDto.setCode(dto.getCode());
        levelDto.setLabel(dto.getLabel());
        levelDto.setValueType(dto.getType());
        levelDto.setId(dto.getId());
        levelDto.setTmpId(dto.getNewTmpId());

        return levelDto;
    }

    /**
     * Adds new level to the grid
     *
     * @param level which is going to be added
     */
    void addNewLevel(T level) {
        // The holder must exist before the row is rendered by refresh, or the editable cells would
        // find no holder and stay empty.
        createHolder(level);
        LevelDto dto = map(level);
        levelDataProvider.getItems().add(dto);
        refresh();
        select(dto);
        // Height is recomputed after the row is added so the grid grows until the cap.
        setHeightByRows(getVisibleRowsCount());
    }

    private void setGridProperties() {
        setSelectionMode(SelectionMode.NONE);
        addStyleName("level-grid");
        getColumns().forEach(c -> c.setSortable(false));
    }

    /**
     * A positive id means a persisted level, looked up by id with the flag true; otherwise the
     * temporary id is used with the flag false, e.g. id 0 and tmpId 3 look up 3 with false.
     */
    private ParameterLevelDto getParameterLevelDto(int id, int tmpId) {
        return parameter.findLevelById(id > 0 ? id : tmpId, id > 0);
    }

    private void createColumns() {
        if (editMode) {
            addEditableColumns();
        } else {
            addReadOnlyColumns();
        }
    }

    /**
     * Column order is code, label, value type, subclass columns, then the action column; code and
     * label share the free width equally, while actions get a fixed 140 pixels.
     */
    private void addEditableColumns() {
        addComponentColumn(dto -> getEditModeCodeComponent(dto))
                .setCaption(getCaption(UNIQUE_CODE_MSG))
                .setStyleGenerator(dto -> "editable-child")
                .setExpandRatio(1);
        addComponentColumn(dto -> createEditModeLabelComponent(dto))
                .setCaption(getCaption(COLUMN_NAME_MSG))
                .setStyleGenerator(dto -> "editable-child")
                .setExpandRatio(1);
        addComponentColumn(dto -> createEditModeValueTypeComponent(dto))
                .setCaption(getCaption(VALUE_TYPE_MSG))
                .setStyleGenerator(dto -> "editable-child");
        addEditableColumnsAtTheEnd();
        addComponentColumn(dto -> setActionColumn(dto))
                .setCaption(getCaption(ACTION_MSG))
                .setStyleGenerator(dto -> CENTER_STYLE)
                .setWidth(140);
    }

    protected abstract void addEditableColumnsAtTheEnd();

    /**
     * @param messageCode
     * @return message to upper case, used as a caption of grid
     */
    protected String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    private LevelIdentifier createLevelIdentifier(LevelDto dto) {
        return new LevelIdentifier(dto.getId(), dto.getTmpId());
    }

    /**
     * The parameter is updated first, then the row is dropped from this grid and the remaining
     * rows are re-rendered.
     */
    private void handleSwitchLevelType(LevelDto dto) {
        switchLevel(dto);
        levelDataProvider.getItems().remove(dto);
        refresh();
    }

    private AbstractComponent getEditModeCodeComponent(LevelDto dto) {
        // Returns null, which leaves the cell empty, when the row has no holder.
        return getComponentsHolder(dto)
                .map(holder -> getCodeComponent(dto, holder))
                .orElse(null);
    }

    private AbstractComponent getCodeComponent(LevelDto dto, EditableComponentsHolder holder) {
        // The editor is created once and cached so that re-rendering on every refreshAll reuses
        // the same field; a fresh one each time would add another binding to the row's binder.
        if (Objects.isNull(holder.code)) {
            holder.code = (AbstractComponent) createEditModeCodeComponent(dto, holder.binder);
        }
        return holder.code;
    }

    private HasValue<String> createEditModeCodeComponent(LevelDto dto, Binder<T> binder) {
        HasValue<String> editModeCodeComponent = createEditModeCodeComponent(dto);

        // The binder's bean is the level itself, so a valid code is written straight into that
        // level; the error message receives the row's label.
        binder.forField(editModeCodeComponent)
                .withValidator((value, context) -> {
                    if (StringUtils.isBlank(value)) {
                        return ValidationResult.error(Messages.message(getEmptyUniqueCodeMessage(), dto.getLabel()));
                    }
                    return ValidationResult.ok();
                })
                .bind(bean -> bean.getCode(),
                        (bean, value) -> bean.setCode(value));
        if (editModeCodeComponent instanceof ComboBox) {
            // Added after the binding, so the chosen master code is already in the level when the
            // master's label is copied to it. The row's fields are then read again to show it.
            editModeCodeComponent.addValueChangeListener(
                    event -> {
                        view.setSlaveParamLevelColumnNameFromMasterLevel(event.getValue());
                        binder.readBean(binder.getBean());
                        getDataProvider().refreshAll();
                    });
        }
        return editModeCodeComponent;
    }

    protected abstract String getEmptyUniqueCodeMessage();

    protected abstract String getEmptyLabelCodeMessage();

    protected abstract String getEmptyValueTypeMessage();

    /* package */ Optional<EditableComponentsHolder> getComponentsHolder(LevelDto dto) {
        // Empty when no holder is stored under the row's id and temporary id.
        return Optional.ofNullable(identifierToComponentsMapping.get(createLevelIdentifier(dto)));
    }

    /*
     * If it is slaveParameter and new level is being created, combobox with
     * master uniqueCodes is returned, so slave column can be related with
     * master column. Otherwise textfield for typing is created.
     */
    private HasValue<String> createEditModeCodeComponent(LevelDto dto) {
        return getEditModeCodeComponent(isNewLevel(dto), dto);
    }

    private HasValue<String> getEditModeCodeComponent(boolean newLevel, LevelDto row) {
        // Only a new level of a slave parameter gets the master-code combo box; every other case
        // gets a text field.
        return newLevel && slaveParam ? createMasterParameterCodesComboBox() : createCodeTextField(row);
    }

    private ComboBox<String> createMasterParameterCodesComboBox() {
        // Offers the master parameter's unique codes; empty selection is disabled so a chosen code
        // cannot be cleared back to nothing.
        ComboBox<String> combo = new ComboBox<>();
        combo.setSizeFull();
        combo.setItems(view.getMasterParameterUniqueCodes());
        combo.setEmptySelectionAllowed(false);

        return combo;
    }

    /**
     * Called only when the typed code matches no other row's code.
     */
    abstract void extraHandleAfterUniqueCodeChanged(String newCode, String oldCode);

    private TextField createCodeTextField(LevelDto row) {
        TextField codeTextField = TextFields.createFullWidthTextField(Messages.message(UNIQUE_CODE_MSG));

        codeTextField.addValueChangeListener(event -> {
            final String newCode = event.getValue();
            // Counts the other grid rows whose code equals the typed value. Any match shows a
            // duplicate warning, and none calls the subclass hook with the new and old code.
            final long sameCodeElements = levelDataProvider.getItems().stream()
                    .filter(dto -> dto != row && StringUtils.equals(dto.getCode(), newCode))
                    .count();

            if (sameCodeElements > 0) {
                Notification.show(Messages.message("parametrization.parameters.levels.duplicateCode"), Notification.Type.WARNING_MESSAGE);
            } else {
                extraHandleAfterUniqueCodeChanged(newCode, event.getOldValue());
            }
        });
        //only master param have access to the master levels so it can choose proper level code for slave param
        codeTextField.setReadOnly(slaveParam);

        return codeTextField;
    }

    /**
     * Same lazy, holder-cached pattern as the code column, applied to the label field.
     */
    private TextField createEditModeLabelComponent(LevelDto dto) {
        return getComponentsHolder(dto)
                .map(holder -> getLabelComponent(dto, holder))
                .orElse(null);
    }

    private TextField getLabelComponent(LevelDto dto, EditableComponentsHolder holder) {
        if (Objects.isNull(holder.label)) {
            holder.label = createEditModeLabelComponent(dto, holder.binder);
        }
        return holder.label;
    }

    private TextField createEditModeLabelComponent(LevelDto dto, Binder<T> binder) {
        TextField labelTextField = TextFields.createFullWidthTextField(Messages.message(COLUMN_NAME_MSG));

        // A blank label fails validation; a valid one is written into the level's label.
        binder.forField(labelTextField)
                .withValidator((value, context) -> {
                    if (StringUtils.isBlank(value)) {
                        return ValidationResult.error(Messages.message(getEmptyLabelCodeMessage(), dto.getLabel()));
                    }
                    return ValidationResult.ok();
                })
                .bind(bean -> bean.getLabel(),
                        (bean, value) -> bean.setLabel(value));
        return labelTextField;
    }

    /**
     * Same lazy, holder-cached pattern, applied to the value type combo box.
     */
    private ComboBox<String> createEditModeValueTypeComponent(LevelDto dto) {
        return getComponentsHolder(dto)
                .map(holder -> getValueTypeComponent(dto, holder))
                .orElse(null);
    }

    private ComboBox<String> getValueTypeComponent(LevelDto dto, EditableComponentsHolder holder) {
        if (Objects.isNull(holder.valueType)) {
            holder.valueType = createEditModeValueTypeComponent(dto, holder.binder);
        }

        return holder.valueType;
    }

    private ComboBox<String> createEditModeValueTypeComponent(LevelDto dto, Binder<T> binder) {
        ComboBox<String> valueTypeComboBox = createValueTypeComboBox();
        // A blank or empty selection fails validation; a valid one is written into the level's
        // type.
        binder.forField(valueTypeComboBox)
                .withValidator((value, context) -> {
                    if (StringUtils.isBlank(value)) {
                        return ValidationResult.error(Messages.message(getEmptyValueTypeMessage(), dto.getLabel()));
                    }
                    return ValidationResult.ok();
                })
                .bind(bean -> bean.getType(),
                        (bean, value) -> bean.setType(value));
        return valueTypeComboBox;
    }

    private ComboBox<String> createValueTypeComboBox() {
        ComboBox<String> typeComboBox = new ComboBox<>(Messages.message(VALUE_TYPE_MSG));

        typeComboBox.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        // The choices come from ConstantsUtil.getTypes.
        typeComboBox.setItems(ConstantsUtil.getTypes());

        return typeComboBox;
    }

    /**
     * Read-only columns read the LevelDto rows directly and never use the holders or binders.
     */
    private void addReadOnlyColumns() {
        addColumn(LevelDto::getCode)
                .setCaption(getCaption(UNIQUE_CODE_MSG))
                .setWidth(200);
        addColumn(LevelDto::getLabel)
                .setCaption(getCaption(COLUMN_NAME_MSG))
                .setWidth(200);
        addColumn(LevelDto::getValueType).setCaption(getCaption(VALUE_TYPE_MSG));
        addReadOnlyColumnsAtTheEnd();
    }

    protected abstract void addReadOnlyColumnsAtTheEnd();

    /**
     * Persisted levels carry temporary id 0, so any non-zero temporary id marks a level created in
     * this editing session.
     */
    private boolean isNewLevel(LevelDto levelDto) {
        return levelDto.getTmpId() != 0;
    }

    private void switchLevel(LevelDto dto) {
        // The level is fetched before it is deleted from the parameter, because afterwards it can
        // no longer be found, and the subclass then receives that removed level.
        ParameterLevelDto currentLevel = getParameterLevelDto(dto.getId(), dto.getTmpId());
        parameter.deleteLevelBasedOnId(dto.getId(), dto.getTmpId());
        switchLevel(currentLevel);
    }

    protected abstract void switchLevel(ParameterLevelDto level);

    /**
     * Action buttons are built anew on every render, unlike the cached editors.
     */
    private HorizontalLayout setActionColumn(LevelDto dto) {
        Button moveUpButton = createMoveUpButton(dto);
        Button moveDownButton = createMoveDownButton(dto);
        Button removeButton = Buttons.removeInTableBtn();
        removeButton.addClickListener(event -> handleRemoveClick(dto));
        Button switchButton = Buttons.linkButton(ButtonStylesProvider.getIconStyle("on-out"));
        switchButton.setCaptionAsHtml(true);
        // The tooltip text is built with the row's level type.
        switchButton.setDescription(Messages.message("parametrization.parameters.levels.switchLevel", dto.getLevelType()));
        switchButton.addClickListener(event -> handleSwitchLevelType(dto));

        HorizontalLayout groupOfActions = new HorizontalLayout();
        groupOfActions.setSpacing(false);
        groupOfActions.setMargin(false);
        groupOfActions.addComponent(moveUpButton);
        groupOfActions.addComponent(moveDownButton);
        groupOfActions.addComponent(switchButton);
        groupOfActions.addComponent(removeButton);

        return groupOfActions;
    }

    private void handleRemoveClick(LevelDto dto) {
        // A null code is replaced by the not-available message; otherwise the code is HTML-escaped
        // before being put into the confirmation text.
        String removedItemCode = dto.getCode() == null
                ? Messages.message("parametrization.parameters.levels.deletePopup.notAvailable")
                : StringEscapeUtils.escapeHtml4(dto.getCode());

        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.deletePopup.title"),
                Messages.message("parametrization.parameters.levels.deletePopup.confirmationMessage", removedItemCode),
                result -> handleRemoveResult(dto, result));
    }

    private void handleRemoveResult(LevelDto dto, boolean result) {
        // Nothing changes unless the user confirms.
        if (result) {
            // The level and its code are read before deletion, since the lookup would fail
            // afterwards and the hook still needs the code.
            ParameterLevelDto parameterLevelDto = getParameterLevelDto(dto.getId(), dto.getTmpId());
            String levelCode = parameterLevelDto.getCode();
            parameter.deleteLevelBasedOnId(dto.getId(), dto.getTmpId());
            view.removeLevelFromLevelsBeforeParameterEdit(parameterLevelDto);
            // The holder is dropped too, so isValid no longer validates the removed level.
            identifierToComponentsMapping.remove(new LevelIdentifier(dto.getId(), dto.getTmpId()));
            levelDataProvider.getItems().remove(dto);
            setHeightByRows(getVisibleRowsCount());
            refresh();
            extraHandleAfterRemovedLevel(levelCode);
        }
    }

    abstract void extraHandleAfterRemovedLevel(String levelCode);

    /**
     * GridButtons moves the row inside the data provider and then calls back with the row's new
     * index.
     */
    private Button createMoveDownButton(LevelDto dto) {
        return GridButtons.createMoveDownButton(dto, getLevelDataProvider(), this::handleAfterSwitchClick);
    }

    private void handleAfterSwitchClick(LevelDto levelDto, int newIndex) {
        ParameterLevelDto currentLevel = getParameterLevelDto(levelDto.getId(), levelDto.getTmpId());
        // Moves the level to the same index in the parameter, keeping the parameter's level order
        // equal to the grid's row order.
        parameter.switchLevelPosition(currentLevel, newIndex);
        select(levelDto);
        refresh();
    }

    private Button createMoveUpButton(LevelDto dto) {
        return GridButtons.createMoveUpButton(dto, getLevelDataProvider(), this::handleAfterSwitchClick);
    }

    public void refresh() {
        // Matcher, union and external exist only for some rows, hence the null checks; they are
        // enabled exactly when the parameter is cacheable.
        for (EditableComponentsHolder holder : identifierToComponentsMapping.values()) {
            if (holder.matcher != null) {
                holder.matcher.setEnabled(parameter.isCacheable());
            }
            if (holder.union != null) {
                holder.union.setEnabled(parameter.isCacheable());
            }
            if (holder.external != null) {
                holder.external.setEnabled(parameter.isCacheable());
            }
        }

        // Re-renders every row, reusing the cached editors.
        getDataProvider().refreshAll();
    }

    private void createHolder(T dto) {
        // The key uses getNewTmpId, the same value map copies into the row's tmpId, so rows and
        // holders match.
        identifierToComponentsMapping.put(
                new LevelIdentifier(dto.getId(), dto.getNewTmpId()),
                new EditableComponentsHolder(dto));
    }

    boolean isValid() {
        boolean valid = true;
        // Every holder is validated without stopping at the first failure, so all invalid fields
        // show their errors; a holder whose editors were never created has no bindings and passes.
        for (EditableComponentsHolder holder : identifierToComponentsMapping.values()) {
            if (!holder.binder.validate().isOk()) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Proper component hold in each row
     */
    class EditableComponentsHolder {
        /* Component which occurs in the case of single dimension parameter */
        AbstractComponent code;
        TextField label;
        ComboBox<String> valueType;

        /* Components which occurs only in the case of table dimension parameter*/
        ComboBox<String> source;
        ComboBox<String> matcher;
        CheckBox reverseMatcher;
        CheckBox union;
        CheckBox external;
        CheckBox array;

        /**
         * One binder per level, with the level set as bean so bound fields write straight through
         * to it.
         */
        Binder<T> binder = new Binder<>();

        EditableComponentsHolder(T levelDto) {
            binder.setBean(levelDto);
        }
    }

    @Value
    static final class LevelIdentifier {
        private final int id;
        private final int tmpId;

        public LevelIdentifier(int id, int tmpId) {
            this.id = id;
            this.tmpId = tmpId;
        }

        public int getId() {
            return id;
        }

        public int getTmpId() {
            return tmpId;
        }
    }
}
