/*
 * Shows configuration parameters in a table that switches between a plain read-only view and an
 * edit view, where area, code and value are text fields bound to each row through per-row binders.
 * The owning list view supplies the rows and receives the saved list. changeMode rebuilds every
 * column because the kind of column depends on readOnly, and it clears the cached text fields and
 * binders, which drops any unsaved edits. Rows live in one mutable collection inside the
 * ListDataProvider, so adding, removing and reloading change that collection and then call
 * refreshAll. Saving validates every held binder and checks for duplicates before it asks for
 * confirmation.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

/**
 * Grid containing all configuration params.
 *
 */
class ConfigParamsGrid extends HyperonGrid<ConfigParamsGridDto> {

    private static final Logger log = LoggerFactory.getLogger(ConfigParamsGrid.class);
    private static final long serialVersionUID = 2804175541615714344L;
    private final ConfigParamsListView view;
    /**
     * Decides in createColumns which kind of column is built and, through applyCellStyle, which
     * cell style is used; it must be set before the columns are rebuilt.
     */
    private boolean readOnly;
    private ListDataProvider<ConfigParamsGridDto> dataProvider;
    /**
     * Holds the per-row binders; its contents are what save validates and what getParamsToSave
     * turns into the list sent to the view.
     */
    private transient BinderHolder binderHolder = new BinderHolder();
    /**
     * Caches the text fields created for each row, so rendering a row again reuses the same fields
     * and bindings; it is cleared on every mode change.
     */
    private transient Map<ConfigParamsGridDto, ComponentHolder> componentsHolder = new HashMap<>();

    ConfigParamsGrid(ConfigParamsListView view) {
        this.view = view;
        this.initReadOnlyMode();
    }

    private void initReadOnlyMode() {
        this.readOnly = true;
        initGrid();
        // reloadParams, addNewParam and remove later change this provider's items collection in
        // place rather than replacing the provider.
        dataProvider = new ListDataProvider<>(this.view.getAllConfigParams());
        this.setDataProvider(dataProvider);
    }

    private void initGrid() {
        this.createColumns();
        this.setSizeFull();
        this.setSelectionMode(SelectionMode.NONE);
        this.setFooterVisible(false);
        this.setColumnReorderingAllowed(false);
    }

    private void createColumns() {
        // Cells get the editable-child style only in edit mode.
        createAreaColumn().setCaption(getColumnCaption("common.column.area")).setStyleGenerator(dto -> applyCellStyle())
                .setExpandRatio(20);
        createCodeColumn().setCaption(getColumnCaption("common.column.code")).setStyleGenerator(dto -> applyCellStyle())
                .setExpandRatio(30);
        createValueColumn().setCaption(getColumnCaption("common.column.value")).setStyleGenerator(dto -> applyCellStyle())
                .setExpandRatio(40);
        addColumn(ConfigParamsGridDto::getCreatedDate, new DatePresentationProvider()).setWidth(155)
                .setCaption(getColumnCaption("common.column.created"));
        addColumn(ConfigParamsGridDto::getModifiedBy).setCaption(getColumnCaption("common.modifiedBy"));
        addColumn(ConfigParamsGridDto::getModifiedDate, new DatePresentationProvider()).setWidth(155)
                .setCaption(getColumnCaption("common.modifiedDate"));
        // The delete column exists only in edit mode; in read-only mode the grid has six columns.
        if (!this.readOnly) {
            this.addComponentColumn(this::createDeleteButton)
                    .setCaption(Messages.message("common.action"))
                    .setStyleGenerator(dto -> "v-align-center")
                    .setWidth(100);
        }
    }

    private Button createDeleteButton(ConfigParamsGridDto dto) {
        Button deleteButton = Buttons.removeInTableBtn();
        deleteButton.addClickListener(event -> remove(dto));
        return deleteButton;
    }

    private String applyCellStyle() {
        return this.readOnly ? null : "editable-child";
    }

    private Column<ConfigParamsGridDto, ?> createAreaColumn() {
        if (this.readOnly) {
            return this.addColumn(ConfigParamsGridDto::getArea);
        } else {
            return this.addComponentColumn(dto -> {
                // computeIfAbsent gives each row one holder the first time it renders; the row
                // object itself is the map key.
                ComponentHolder componentHolder = this.componentsHolder.computeIfAbsent(dto, dummy -> new ComponentHolder());
                return createTextField(dto, "area", componentHolder::getAreaTextField, componentHolder::setAreaTextField);
            });
        }
    }

    private Column<ConfigParamsGridDto, ?> createCodeColumn() {
        if (this.readOnly) {
            return this.addColumn(ConfigParamsGridDto::getParamCode);
        } else {
            return this.addComponentColumn(dto -> {
                ComponentHolder componentHolder = this.componentsHolder.computeIfAbsent(dto, dummy -> new ComponentHolder());
                return createTextField(dto, "paramCode", componentHolder::getCodeTextField, componentHolder::setCodeTextField);
            });
        }
    }

    private Column<ConfigParamsGridDto, ?> createValueColumn() {
        if (this.readOnly) {
            return this.addColumn(ConfigParamsGridDto::getParamValue);
        } else {
            return this.addComponentColumn(dto -> {
                ComponentHolder componentHolder = this.componentsHolder.computeIfAbsent(dto, dummy -> new ComponentHolder());
                return createTextField(dto, "paramValue", componentHolder::getValueTextField, componentHolder::setValueTextField);
            });
        }
    }

    /**
     * Returns the field already cached through getter, or creates, binds and caches a new one
     * through setter, so a row's field is bound to its binder only once.
     */
    private TextField createTextField(ConfigParamsGridDto dto, String property, Supplier<TextField> getter, Consumer<TextField> setter) {
        if (Objects.isNull(getter.get())) {
            TextField textField = this.createTextField(dto, property);
            setter.accept(textField);
            return textField;
        } else {
            return getter.get();
        }
    }

    private TextField createTextField(ConfigParamsGridDto dto, String area) {
        TextField textField = new TextField();
        textField.setSizeFull();
        BeanValidationBinder<ConfigParamsGridDto> binder = binderHolder.getBinder(dto);
        // Binds by property name, so the name must match a bean property of the row type, such as
        // area, paramCode or paramValue; bean validation constraints on that property then apply.
        binder.forField((HasValue<String>) textField).bind(area);
        return textField;
    }

    private void remove(ConfigParamsGridDto dto) {
        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.confirmDelete"),
                Messages.message("settings.configParams.confirmDelete", dto.getInfo()),
                result -> {
                    if (result) {
                        // The binder is looked up by the row's created date and modifier, the two
                        // values addNewParam fills in for new rows.
                        binderHolder.removeBinder(dto.getCreatedDate(), dto.getModifiedBy());
                        // Removes the row from the shared collection; refreshAll then redraws the
                        // grid without it.
                        dataProvider.getItems().remove(dto);
                        this.getDataProvider().refreshAll();
                    }
                });
    }

    private String getColumnCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * Change grid mode between RW and RO
     *
     * @param readOnly   read only mode
     * @param reloadData state data should be also reloaded
     */
    public void changeMode(boolean readOnly, boolean reloadData) {
        this.readOnly = readOnly;
        // Dropping the cached fields and binders discards unsaved edits; new ones are created as
        // rows render again in the new mode.
        this.componentsHolder.clear();
        this.binderHolder.clear();
        if (reloadData) {
            this.reloadParams();
        }
        // Columns are rebuilt only after readOnly is set, because createColumns and applyCellStyle
        // branch on it.
        this.removeAllColumns();
        this.createColumns();
        // Keeps the view's buttons in step; the view's changeMode only updates its own state and
        // does not call back into the grid.
        this.view.changeMode(readOnly);
    }

    void reloadParams() {
        // Clears and refills the provider's own collection, so the same provider stays attached to
        // the grid.
        Collection<ConfigParamsGridDto> items = dataProvider.getItems();
        items.clear();
        items.addAll(this.view.getAllConfigParams());
        this.getDataProvider().refreshAll();
    }

    /**
     * Saves data or shows proper validation messages
     */
    public void save() {
        Collection<BeanValidationBinder<ConfigParamsGridDto>> binders = binderHolder.getAll();
        // Every binder is validated first so each invalid field shows its error; allMatch alone
        // would stop at the first failure.
        binders.forEach(Binder::validate);
        boolean allValid = binders.stream().allMatch(Binder::isValid);
        // The duplicate check runs over all rows in the provider, not only over the rows that have
        // binders.
        boolean duplicates = checkDuplicates();
        if (allValid && !duplicates) {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.confirmSave"),
                    Messages.message("common.confirmSave.message"),
                    result -> {
                        if (result) {
                            this.view.save(getParamsToSave());
                            Notification.show(Messages.message("common.save.success"));
                            // After a confirmed save the grid returns to read-only mode and
                            // reloads its rows from the view.
                            changeMode(true, true);
                        }
                    });
        } else {
            Notification.show(
                    Messages.validationMessage("validationError"),
                    getValidationMessage(duplicates),
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    private String getValidationMessage(boolean duplicates) {
        // When there are both duplicates and invalid fields, the duplicate message is the one
        // shown.
        if (duplicates) {
            return Messages.validationMessage("common.duplicated");
        }

        return Messages.message("common.validation.emptyField");
    }

    private boolean checkDuplicates() {
        Map<ConfigParamsGridDto, List<ConfigParamsGridDto>> duplicates = new NoDuplicatesValidator(dataProvider.getItems()).getDuplicates();
        // Any entry in the validator's map counts as a duplicate and blocks saving.
        return !duplicates.isEmpty();
    }

    private List<ConfigParamsGridDto> getParamsToSave() {
        // The list is built from the beans of the held binders, so the rows sent are exactly those
        // that have a binder.
        return binderHolder.getAll().stream()
                .map(Binder::getBean)
                .collect(Collectors.toList());
    }

    void addNewParam() {
        ConfigParamsGridDto newParam = new ConfigParamsGridDto();
        newParam.setCreatedDate(new Date());
        newParam.setModifiedBy(LoginHelper.getCurrentUserName());
        // A new row is handed to the holder directly, while existing rows only get binders when
        // their text fields are created.
        binderHolder.add(newParam);
        this.dataProvider.getItems().add(newParam);
        this.getDataProvider().refreshAll();
    }

}
