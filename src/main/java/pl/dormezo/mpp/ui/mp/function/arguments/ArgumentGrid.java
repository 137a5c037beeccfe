/*
 * Shows a function's formal arguments in a grid, each wrapped in an ArgumentGridDto. In read-only
 * mode the columns show plain text. In edit mode each row gets a name field, a type combo box, a
 * class field and action buttons. Each editor is built the first time its row renders, cached per
 * dto id in a RowComponentHolder and bound through that id's Binder. Bindings must therefore exist
 * before the columns render. Removing and reordering rows is passed to the owning
 * FunctionArgumentsComponent, which keeps the list of FunctionFormalArgumentDto in step.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import com.vaadin.data.Binder;
import com.vaadin.data.BinderValidationStatus;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.validation.ValidationException;

class ArgumentGrid extends HyperonGrid<ArgumentGridDto> {

    /**
     * The owning component, told about every removal and swap so its list of formal arguments
     * matches the rows.
     */
    private transient FunctionArgumentsComponent component;

    private static final long serialVersionUID = 471491983419498712L;
    /**
     * Rows whose argument equals this default context get disabled editors and no action buttons.
     */
    private static final FunctionFormalArgumentDto DEFAULT_IGNORED_CONTEXT = FunctionFormalArgumentDto.newDefaultContext();

    /**
     * Editors cached per dto id, so re-rendering a row reuses the same fields instead of building
     * new unbound ones.
     */
    private transient Map<Integer, RowComponentHolder> idToComponentsMapping;
    /**
     * One Binder per dto id, filled only in edit mode; isValid walks these, and each editor looks
     * up its row's binder here.
     */
    private transient Map<Integer, Binder<ArgumentGridDto>> idToBinderMapping;
    private transient ListDataProvider<ArgumentGridDto> argumentsDataProvider;
    /**
     * The same list the data provider wraps: ListDataProvider keeps the given collection without
     * copying it, so adding or removing here shows up after refreshAll.
     */
    private List<ArgumentGridDto> argumentDtos;
    private boolean readOnly;

    ArgumentGrid(FunctionArgumentsComponent component, List<ArgumentGridDto> dtos, boolean readOnly) {
        this.component = component;
        this.readOnly = readOnly;
        this.argumentDtos = dtos;
        this.idToBinderMapping = new HashMap<>();
        this.idToComponentsMapping = new HashMap<>();
        this.argumentsDataProvider = new ListDataProvider<>(dtos);
        setDataProvider(argumentsDataProvider);
        // Bindings are created before addColumns, because the editor factories fetch the binder by
        // id and would get null otherwise.
        if (isInEditMode()) {
            argumentDtos.forEach(this::addNewBinding);
        }
        setSelectionMode(SelectionMode.NONE);
        setBasicConfiguration();
        addColumns();
    }

    private void addNewBinding(ArgumentGridDto dto) {
        Binder<ArgumentGridDto> binder = new Binder<>(ArgumentGridDto.class);
        binder.setBean(dto);
        idToBinderMapping.put(dto.getId(), binder);
    }

    private void setBasicConfiguration() {
        setSizeFull();
        recalculateHeight();
    }

    /**
     * Caps the visible height at ten rows: 3 arguments give 3 rows, 14 arguments give 10 with
     * scrolling.
     */
    private int calculateHeightForRows() {
        int size = argumentsDataProvider.getItems().size();
        return Math.min(size, 10);
    }

    private void addColumns() {
        addNameColumn();
        addTypeColumn();
        addClassColumn();
        if (isInEditMode()) {
            addActionButtons();
        }
    }

    private void addNameColumn() {
        // Only one of the two suppliers runs, chosen by createBasicColumn, so each mode adds
        // exactly one name column.
        createBasicColumn(() -> addColumn(ArgumentGridDto::getName)
                , () -> addComponentColumn((item) -> {
                    ArgumentGridDto dto = item;
                    RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                    // The name field is built once per row id; later renders return the cached
                    // field with its binding.
                    if (Objects.isNull(componentHolder.getNameTextField())) {
                        return createNameTextField(dto, componentHolder);
                    } else {
                        return componentHolder.getNameTextField();
                    }
                })).setMinimumWidth(70)
                .setExpandRatio(2)
                .setSortable(false)
                .setMinimumWidthFromContent(false)
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.name"))
                .setDescriptionGenerator(ArgumentGridDto::getName);
    }

    /**
     * Builds and binds the name editor for a row. The validator checks the typed name against
     * every row in argumentDtos and turns a ValidationException's message into the field's error.
     */
    private TextField createNameTextField(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        TextField nameTextField;
        nameTextField = new TextField();
        nameTextField.setSizeFull();

        // The default context row stays bound, and so validated, but its name cannot be edited.
        if (isArgumentDefaultCtxArg(dto)) {
            nameTextField.setEnabled(false);
        }

        Binder<ArgumentGridDto> binder = idToBinderMapping.get(dto.getId());
        binder.forField(nameTextField)
                .withValidator((value, context) -> {
                    try {
                        String name = value;
                        ArgumentGridValidationUtils.checkArgumentName(binder.getBean(), name, argumentDtos);
                        return ValidationResult.ok();
                    } catch (ValidationException e) {
                        return ValidationResult.error(e.getMessage());
                    }
                }).bind(ArgumentGridDto::getName, ArgumentGridDto::setName);


        componentHolder.setNameTextField(nameTextField);
        return nameTextField;
    }

    private void addTypeColumn() {
        // The read-only column shows the localized enum caption at width 130; the edit column
        // holds a combo box at width 150.
        createBasicColumn(() -> addColumn(ArgumentGridDto::getDataType,
                (value) -> pl.dormezo.mpp.utils.Messages.enumMessage(value)).setWidth(130)
                , () -> addComponentColumn((item) -> {
                    ArgumentGridDto dto = item;
                    RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                    if (Objects.isNull(componentHolder.getTypeComboBox())) {
                        return createTypeComboBox(dto, componentHolder);
                    } else {
                        return componentHolder.getTypeComboBox();
                    }
                }).setWidth(150)).setSortable(false)
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.type"));
    }

    /**
     * Builds the type editor. Empty selection is not allowed, and the default context row is fixed
     * to SPECIFIED_CLASS and disabled.
     */
    private ComboBox<FunctionArgumentDataType> createTypeComboBox(ArgumentGridDto dto,
                                                                  RowComponentHolder componentHolder) {
        ComboBox<FunctionArgumentDataType> comboBox;
        comboBox = new ComboBox<>();
        comboBox.setSizeFull();
        comboBox.setItemCaptionGenerator((value) -> pl.dormezo.mpp.utils.Messages.enumMessage(value));
        comboBox.setItems(FunctionArgumentDataType.values());
        comboBox.setEmptySelectionAllowed(false);
        if (isArgumentDefaultCtxArg(dto)) {
            comboBox.setValue(FunctionArgumentDataType.SPECIFIED_CLASS);
            comboBox.setEnabled(false);
        }
        // This listener is added before the binder's, so it runs first on each change. It enables
        // the class field only for SPECIFIED_CLASS or EXTERNAL_CLASS and writes the type straight
        // into the dto, which ClassNameValidator reads.
        comboBox.addValueChangeListener((event) -> {
            // The class field is looked up when the event fires, because it may not have been
            // created yet; the null check covers that case.
            TextField classTextField = idToComponentsMapping.get(dto.getId()).getClassTextField();
            if (Objects.nonNull(classTextField)) {
                classTextField.setEnabled(
                        FunctionArgumentDataType.SPECIFIED_CLASS == event.getValue() ||
                                FunctionArgumentDataType.EXTERNAL_CLASS == event.getValue());
            }
            dto.setDataType(event.getValue());
        });
        idToBinderMapping.get(dto.getId()).bind(comboBox, ArgumentGridDto::getDataType,
                ArgumentGridDto::setDataType);
        componentHolder.setTypeComboBox(comboBox);
        return comboBox;
    }

    /**
     * Class name column; in edit mode, each render of the class cell also refreshes the row's
     * bound fields from its dto.
     */
    private void addClassColumn() {
        createBasicColumn(() -> addColumn(ArgumentGridDto::getSpecifiedClassCanonicalName)
                , () -> addComponentColumn((item) -> {
                    ArgumentGridDto dto = item;
                    RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                    TextField classTextField;
                    if (Objects.isNull(componentHolder.getClassTextField())) {
                        classTextField = createClassTextField(dto, componentHolder);
                    } else {
                        classTextField = componentHolder.getClassTextField();
                    }
                    // Re-reads the dto into every field bound so far, so cached editors show the
                    // current values, for example after rows are reordered.
                    idToBinderMapping.get(dto.getId()).readBean(dto);
                    return classTextField;
                })).setExpandRatio(2)
                .setSortable(false)
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.className"))
                .setDescriptionGenerator(ArgumentGridDto::getSpecifiedClassCanonicalName);
    }

    /**
     * Builds the class name editor. It is enabled only for the two class types and is always
     * disabled for the default context row. ClassNameValidator checks the row's current type on
     * each validation.
     */
    private TextField createClassTextField(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        TextField classTextField;
        classTextField = new TextField();
        classTextField.setSizeFull();
        classTextField.setEnabled(FunctionArgumentDataType.SPECIFIED_CLASS == dto.getDataType()
                || FunctionArgumentDataType.EXTERNAL_CLASS == dto.getDataType());
        if (isArgumentDefaultCtxArg(dto)) {
            classTextField.setEnabled(false);
        }
        idToBinderMapping.get(dto.getId()).forField(classTextField)
                .withValidator(new ClassNameValidator(dto))
                .bind(ArgumentGridDto::getSpecifiedClassCanonicalName, ArgumentGridDto::setSpecifiedClassCanonicalName);
        componentHolder.setClassTextField(classTextField);
        return classTextField;
    }


    /**
     * Runs only the supplier for the current mode; edit-mode columns also get the "editable-child"
     * style.
     */
    private Column<ArgumentGridDto, ?> createBasicColumn(Supplier<Column<ArgumentGridDto, ?>> readOnlyColumnSupplier,
                                                         Supplier<Column<ArgumentGridDto, ?>> editModeColumnSupplier) {
        if (this.readOnly)
            return readOnlyColumnSupplier.get();
        Column<ArgumentGridDto, ?> argumentGridDtoColumn = editModeColumnSupplier.get();
        argumentGridDtoColumn.setStyleGenerator((item) -> "editable-child");
        return argumentGridDtoColumn;
    }

    /**
     * Adds the action column in edit mode; the default context row returns null and so gets an
     * empty cell.
     */
    private void addActionButtons() {
        addComponentColumn((item) -> {
            ArgumentGridDto dto = item;
            if (isArgumentDefaultCtxArg(dto)) {
                return null;
            }
            HorizontalLayout actionBtnLayout = new HorizontalLayout();
            actionBtnLayout.setSpacing(false);
            actionBtnLayout.addComponent(createMoveUpButton(dto));
            actionBtnLayout.addComponent(createMoveDownButton(dto));
            actionBtnLayout.addComponent(createDeleteButton(dto));
            return actionBtnLayout;
        }).setWidth(120)
                .setSortable(false)
                .setStyleGenerator((item) -> "v-align-center")
                .setCaption(Messages.message("common.action"))
                .setDescriptionGenerator((item) -> Messages.message("common.remove"));
    }

    private boolean isArgumentDefaultCtxArg(ArgumentGridDto dto) {
        return DEFAULT_IGNORED_CONTEXT.equals(dto.getArgumentDto());
    }


    private Component createMoveUpButton(ArgumentGridDto dto) {
        @SuppressWarnings("unchecked") ListDataProvider<ArgumentGridDto> dataProvider =
                (ListDataProvider<ArgumentGridDto>) getDataProvider();
        // GridButtons receives swap as its callback, so a move also updates the owning component's
        // list.
        com.vaadin.ui.Button moveUpButton = GridButtons.createMoveUpButton(dto, dataProvider, this::swap);
        List<ArgumentGridDto> elements = (List<ArgumentGridDto>) dataProvider.getItems();
        // Disables moving up for the row at index 1, so no row is moved into index 0; with rows
        // [a, b, c], b's up button is off.
        if (elements.indexOf(dto) == 1) {
            moveUpButton.setEnabled(false);
        }
        return moveUpButton;
    }

    private Component createMoveDownButton(ArgumentGridDto dto) {
        @SuppressWarnings("unchecked") ListDataProvider<ArgumentGridDto> dataProvider =
                (ListDataProvider<ArgumentGridDto>) getDataProvider();
        return GridButtons.createMoveDownButton(dto, dataProvider, this::swap);
    }

    private Button createDeleteButton(ArgumentGridDto dto) {
        Button button = Buttons.removeInTableBtn();
        // After removal, refreshAll redraws the rows and the height is recomputed for the smaller
        // count.
        button.addClickListener((event) -> {
            removeArgument(dto);
            argumentsDataProvider.refreshAll();
            recalculateHeight();
        });
        return button;
    }

    /**
     * Removes the row from the shared list, drops its binder and cached editors so isValid no
     * longer checks it, and asks the component to drop the formal argument.
     */
    private void removeArgument(ArgumentGridDto dto) {
        argumentsDataProvider.getItems().remove(dto);
        idToBinderMapping.remove(dto.getId());
        idToComponentsMapping.remove(dto.getId());
        component.removeArgument(dto.getArgumentDto());
    }

    /**
     * The component reorders its formal-argument list, then refreshAll redraws the grid rows.
     */
    private void swap(ArgumentGridDto dto, int newPosition) {
        component.swap(dto, newPosition);
        getDataProvider().refreshAll();
    }


    /**
     * Returns the row's holder, creating an empty one on first access; its three editors stay null
     * until their columns build them.
     */
    private RowComponentHolder getRowComponentHolder(int dtoId) {
        idToComponentsMapping.computeIfAbsent(dtoId, id -> new RowComponentHolder());
        return idToComponentsMapping.get(dtoId);
    }

    private boolean isInEditMode() {
        return !readOnly;
    }

    /**
     * Validates binders one by one in HashMap order and stops at the first with errors. Only that
     * binder's fields show errors, and a single notification appears. In read-only mode there are
     * no binders, so this returns true.
     */
    boolean isValid() {
        for (Map.Entry<Integer, Binder<ArgumentGridDto>> entry : idToBinderMapping.entrySet()) {
            Binder<ArgumentGridDto> binder = entry.getValue();
            BinderValidationStatus<ArgumentGridDto> validationStatus = binder.validate();
            if (validationStatus.hasErrors()) {
                Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the new argument, appends it to the shared list and binds it in edit mode before
     * refreshing, so the new row's editors find a binder. The height is left for the caller to
     * recompute.
     */
    void addArgument(FunctionFormalArgumentDto formalArgumentDto) {
        ArgumentGridDto gridDto = new ArgumentGridDto(formalArgumentDto);
        argumentDtos.add(gridDto);
        if (isInEditMode()) {
            addNewBinding(gridDto);
        }
        argumentsDataProvider.refreshAll();
    }

    void recalculateHeight() {
        setHeightByRows(calculateHeightForRows());
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Per-row cache of the three editors. Lombok's equals and hashCode compare these three fields.
     */
    @Getter(AccessLevel.PACKAGE)
    @EqualsAndHashCode
    private static class RowComponentHolder {
        private TextField nameTextField;
        private ComboBox<FunctionArgumentDataType> typeComboBox;
        private TextField classTextField;

        void setNameTextField(TextField nameTextField) {
            this.nameTextField = nameTextField;
        }

        void setTypeComboBox(ComboBox<FunctionArgumentDataType> typeComboBox) {
            this.typeComboBox = typeComboBox;
        }

        void setClassTextField(TextField classTextField) {
            this.classTextField = classTextField;
        }
    }
}
