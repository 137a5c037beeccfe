/*
 * Renders the editable grid of domain types in the definition view, with section buttons for
 * setting a root type, refreshing, and XML import and export. Read-mode cells are clickable
 * layouts that select their row and tell the view to refresh for its id, while the row held by
 * editableElementHolder gets bound text fields and a combo box instead. Edit, save, cancel and
 * remove reach the grid as ActionProvider consumers wired through ActionCellBuilder. Save runs
 * DomainTypeValidator over the edited binder, and remove first asks the presenter whether removal
 * is allowed. A boolean flag mirrors whether the missing-root tag is shown, so that refreshes add
 * the tag only when it is absent.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static com.google.common.collect.ImmutableMap.of;
import static pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus.CONFIGURATION_ERROR;
import static pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus.REGION_ERROR;
import static pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus.SUCCESS;
import static pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus.TYPE_ERROR;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.hyperon.ui.event.DomainAddButtonEvent;
import pl.dormezo.hyperon.ui.event.DomainImportFinishedEvent;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder;
import pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.domain.EditableElementHolder;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

@Slf4j
class DomainTypeDefinitionComponent extends AbstractDomainTypeDetailsComponent<DomainTypeDto> implements ActionCellBuilder.ActionProvider<DomainTypeDto> {

	private static final long serialVersionUID = -3300560358058197736L;
    /**
     * Accepts one or more word characters, dots, hyphens, underscores or plus signs; for example
     * "car.type-1" matches, while "car type" fails on the space.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";

	/**
	 * Maps each removal validation status to a message key, resolved through Messages only in the
	 * not-allowed branch of removal.
	 */
	private static final ImmutableMap<ValidationStatus, String> VALIDATION_MESSAGE_MAP = of(
			TYPE_ERROR, "domainDefinition.dt.type.used.message",
			CONFIGURATION_ERROR, "domainDefinition.dt.domain.exist.message",
			REGION_ERROR, "domainDefinition.dt.domain.elements.with.regionVersion",
            SUCCESS, ""
	);

    private static final String ROOT_DEFINITION_STYLE = "root-definition";

    /**
     * Both are created in the constructor; the validator checks the edited binder on save, and the
     * builder produces the action cell of each row.
     */
    private transient DomainTypeValidator typeValidator;
    private transient ActionCellBuilder<DomainTypeDto> actionCellBuilder;

    private Button setRootButton;
    private Button refreshButton;
    private Button exportButton;
    private Button importButton;

    private DomainDefinitionView view;

    /**
     * Mirrors whether the missing-root tag is shown; it starts true when the presenter has no root
     * and is cleared when the root type is removed or cancelled away, so that the next refresh can
     * re-add the tag.
     */
    private boolean isLabelOfMissingRootVisible;

    DomainTypeDefinitionComponent(DomainDefinitionPresenter presenter, DomainDefinitionView view, String title, EventBus eventBus) {
        super(title, eventBus);
        this.presenter = presenter;
        this.view = view;
        this.typeValidator = new DomainTypeValidator(presenter);
        this.actionCellBuilder = new ActionCellBuilder<>(this);
        this.isLabelOfMissingRootVisible = !presenter.isRootSet();
        //super.init() depends on values assigned above
        super.init();
        // Selecting a row forwards the first selected item to select, which re-selects it and
        // refreshes the view for its id; an empty selection does nothing.
        grid.getGridComponent().addSelectionListener(event ->
                event.getFirstSelectedItem().ifPresent(this::select));
    }

    private void select(DomainTypeDto dto) {
        grid.getGridComponent().select(dto);
        view.refreshComponents(dto.getId());
    }

	@Override
    protected void addSectionButtons() {
        // The buttons are kept in fields because switchButtonsAfterEdition toggles them while a
        // row is edited; the missing-root tag is added here only when the presenter has no root.
        setRootButton = createSetRootButton();
        section.addSectionButton(setRootButton);
        refreshButton = createRefreshButton();
        section.addSectionButton(refreshButton);
        importButton = super.createImportXMLButton(importAction());
        section.addSectionButton(importButton);
        exportButton = super.createExportXMLButton(exportAction());
        section.addSectionButton(exportButton);
        if (!presenter.isRootSet()) {
            addMissingRootTag();
        }
    }

    private Button createSetRootButton() {
        String label = ButtonStylesProvider.getIconAndShortcutStyle(Icon.SETTINGS, Messages.message("domainDefinition.dt.setRootBtn"), "M");
        Button button = Buttons.linkButton(label);
        button.setCaptionAsHtml(true);
        // Alt+M triggers the same action as a click; the button starts enabled only while no root
        // is set.
        button.setClickShortcut(KeyCode.M, ModifierKey.ALT);
        button.addClickListener(event -> setAsRoot());
        button.setEnabled(!presenter.isRootSet());
        return button;
    }

    private void setAsRoot() {
        // Nothing happens when no row is selected.
        grid.getGridComponent().getSelectionModel().getFirstSelectedItem().ifPresent(this::setTypeAsRoot);
    }

    private void setTypeAsRoot(DomainTypeDto selectedType) {
        setAsRoot(selectedType);
        // After a root is chosen the button is disabled, and switchButtonsAfterEdition keeps it
        // disabled while the presenter reports a root.
        setRootButton.setEnabled(false);
        removeMissingRootTag();
    }

    private void setAsRoot(DomainTypeDto type) {
        presenter.setAsRoot(type);
        // Data is reloaded only when the new root is not the row being edited, so the editors
        // bound to that row are not rebuilt.
        if (!isCurrentlyEdited(type)) {
            reloadData();
        }
    }

    private void removeMissingRootTag() {
        section.removeTag(Messages.message("domainDefinition.dt.noRootTag"));
    }

    private Button createRefreshButton() {
        return PanelButtons.createLinkRefreshButton((event) -> reloadData());
    }

    private Consumer<Button.ClickEvent> importAction() {
        return event -> {
            DomainImporterProgressWindow progress = DomainImporterProgressWindow.createProgressWindowOnlyWithDefinition(
                    presenter.getGuiDomainImporter(),
                    ImportResultHandlerGUI.wrap(status -> eventBus.post(new DomainImportFinishedEvent())),
                    presenter.getCurrentProfileCode(),
                    presenter.getDomainImportPopupValidator()
            );
            UI.getCurrent().addWindow(progress);
        };
    }

    private Consumer<Button.ClickEvent> exportAction() {
        return event -> {
            DomainExporterProgressWindow progress = new DomainExporterProgressWindow(presenter.getExpImpService(),
                    presenter.getCurrentProfileCode());
            // Export errors are logged and shown as an error notification rather than propagating
            // out of the click listener.
            try {
                progress.start();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        };
    }

    private void addMissingRootTag() {
        section.addTag(Messages.message("domainDefinition.dt.noRootTag"), "root-domain");
    }

    @Override
    protected DomainTypeDto createNewElement() {
        return new DomainTypeDto();
    }

    @Override
    protected String getViewIdentifier() {
        return "DOMAIN_TYPE";
    }

    @Override
    protected Collection<DomainTypeDto> getGridData() {
        return presenter.getDomainTypesAndUpdateRoot();
    }

    @Override
    protected void createColumns(Grid<DomainTypeDto> grid) {
        // The code, name and role columns switch between editors and read cells per row, and their
        // style gives the edit style precedence over the root style.
        grid.addComponentColumn(dto -> createCodeCell(dto))
                .setCaption(Messages.message("domainDefinition.dt.code"))
                .setExpandRatio(1)
                .setSortable(false)
                .setStyleGenerator(dto -> addCellStyle(dto, isCurrentlyEdited(dto)))
                .setId("code");
        grid.addComponentColumn(dto -> createNameCell(dto))
                .setCaption(Messages.message("domainDefinition.dt.name"))
                .setExpandRatio(1)
                .setSortable(false)
                .setStyleGenerator(dto -> addCellStyle(dto, isCurrentlyEdited(dto)))
                .setId("name");
        grid.addComponentColumn(dto -> createRoleCell(dto))
                .setCaption(Messages.message("domainDefinition.dt.role"))
                .setWidth(110)
                .setSortable(false)
                .setStyleGenerator(dto -> addCellStyle(dto, isCurrentlyEdited(dto)))
                .setId("typeNature");
        grid.addColumn(dto -> dto.getModifiedBy())
                .setCaption(Messages.message("common.modifiedBy"))
                .setWidth(108)
                .setSortable(false)
                .setStyleGenerator(dto -> addRootStyle(dto))
                .setId("modifiedBy");
        grid.addColumn(dto -> dto.getModifiedDate(), new DatePresentationProvider())
                .setCaption(Messages.message("common.modifiedDate"))
                .setWidth(155)
                .setSortable(false)
                .setStyleGenerator(dto -> addRootStyle(dto))
                .setId("modifiedDate");
        grid.addColumn(dto -> dto.getCreatedBy())
                .setCaption(Messages.message("common.createdBy"))
                .setWidth(102)
                .setSortable(false)
                .setStyleGenerator(dto -> addRootStyle(dto))
                .setId("createdBy");
        grid.addColumn(dto -> dto.getCreatedDate(), new DatePresentationProvider())
                .setCaption(Messages.message("common.createdDate"))
                .setWidth(155)
                .setSortable(false)
                .setStyleGenerator(dto -> addRootStyle(dto))
                .setId("createdDate");
        // The action column with id "x" gets only the root style, then all columns are placed in
        // the order of getColumnsOrder.
        grid.getColumn("x").setStyleGenerator(dto -> addRootStyle(dto));
        grid.setColumnOrder(getColumnsOrder());
    }

    private String addCellStyle(DomainTypeDto dto, boolean isEditedRow) {
        // Returns the base class's editable style when it supplies one for the edited row;
        // otherwise a root type gets "root-definition" and any other row gets no style.
        String style = super.addEditableStyle(isEditedRow);
        if (style != null) {
            return style;
        }
        return addRootStyle(dto);
    }

    private String addRootStyle(DomainTypeDto dto) {
        if (dto.isRootType()) {
            return ROOT_DEFINITION_STYLE;
        }
        return null;
    }

    private AbstractComponent createCodeCell(DomainTypeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createCodeTextField();
        }
        return createClickableReadModeGridElement(dto, dto::getCode);
    }

    private TextField createCodeTextField() {
        TextField tf = TextFields.createFullSizeTextField();
        // The validators run in order: not empty, at most 100 characters, then CODE_REGEX. They
        // sit on the edited element's binder, which isValid later passes to the type validator.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainType.code"))
                .withValidator(createLengthValidator("common.incorrect.code.length", 100))
                .withValidator(createRegexpValidator(CODE_REGEX))
                .bind(dto -> dto.getCode(),
                        (dto, code) -> dto.setCode(code));
        // Focus lands on the code field so that typing starts there when editing begins.
        tf.focus();
        return tf;
    }

    private HorizontalLayout createClickableReadModeGridElement(DomainTypeDto dto, Supplier<?> valueSupplier) {
        HorizontalLayout layout = Layouts.fullSizeHorizontalLayout();
        layout.addLayoutClickListener(event -> select(dto));
        Object value = valueSupplier.get();
        // A null value leaves the layout empty but still clickable, for example a type without a
        // type nature.
        if (Objects.nonNull(value)) {
            Label label = new Label(value.toString());
            layout.addComponent(label);
        }
        return layout;
    }

    private AbstractComponent createNameCell(DomainTypeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createNameTextField();
        }
        return createClickableReadModeGridElement(dto, dto::getName);
    }

    private TextField createNameTextField() {
        TextField tf = TextFields.createFullSizeTextField();
        // The name must be non-empty and at most 255 characters, and it is written straight into
        // the edited dto.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(createNotEmptyValidator("domainType.name"))
                .withValidator(createLengthValidator("common.incorrect.name.length", 255))
                .bind(dto -> dto.getName(),
                        (dto, name) -> dto.setName(name));
        return tf;
    }

    private AbstractComponent createRoleCell(DomainTypeDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createRoleComboBox();
        }
        return createClickableReadModeGridElement(dto, dto::getTypeNature);
    }

    private ComboBox<TypeNature> createRoleComboBox() {
        ComboBox<TypeNature> roles = new ComboBox<>();
        roles.setSizeFull();
        // Offers every TypeNature constant; the binding writes the chosen one into the edited dto.
        roles.setItems(TypeNature.values());
        editableElementHolder.getEditedElementBinder().forField(roles).
                bind(dto -> dto.getTypeNature(),
                        (dto, typeNature) -> dto.setTypeNature(typeNature));
        return roles;
    }

    private String[] getColumnsOrder() {
        return new String[]{"code", "name", "typeNature", "modifiedBy", "modifiedDate", "createdBy", "createdDate", "x"};
    }

    @Override
    protected AddButtonConfig getAddButtonConfig() {
        return new AddButtonConfig("D", KeyCode.D);
    }

    @Override
    protected Component generateActionCell(DomainTypeDto dto) {
        return actionCellBuilder.createStandardActionCell(dto);
    }

    private void removeType(DomainTypeDto dto) {
        log.debug("remove action confirmed");
        // Removing the root clears the flag, so refreshViewAfterEdition(true) re-adds the tag when
        // the presenter then reports no root.
        if (dto.isRootType()){
            isLabelOfMissingRootVisible = false;
        }
        presenter.remove(dto);
        // The item is also dropped from the provider's own collection, so the grid loses the row
        // without fetching data again.
        dataProvider.getItems().remove(dto);
        refreshViewAfterEdition(true);
    }

	private String getNotAllowedToRemoveMessage(ValidationStatus validationStatus) {
		return Messages.message(VALIDATION_MESSAGE_MAP.get(validationStatus));
	}

	private boolean isValid() {
		return typeValidator.isValid(editableElementHolder.getEditedElementBinder());
	}

    private void refreshViewAfterEdition(boolean deleteAction) {
        // After a delete, or when the grid has become empty, the tag is added only if the
        // presenter has no root and the tag is not already shown. For example, deleting the root
        // sets the flag to false and the presenter reports no root, so the tag returns.
        if ((deleteAction || dataProvider.getItems().isEmpty()) && isRootNotSetAndLabelNotVisible()) {
            isLabelOfMissingRootVisible = true;
            addMissingRootTag();
        }
        super.refreshViewAfterEdition();
    }

    private boolean isRootNotSetAndLabelNotVisible() {
        return !isLabelOfMissingRootVisible && !presenter.isRootSet();
    }

    @Override
    void switchButtonsAfterEdition(boolean enable) {
        addButton.setEnabled(enable);
        refreshButton.setEnabled(enable);
        importButton.setEnabled(enable);
        exportButton.setEnabled(enable);
        // The set-root button stays disabled while a root exists; otherwise it follows enable like
        // the other buttons.
        if (presenter.isRootSet()) {
            setRootButton.setEnabled(false);
        } else {
            setRootButton.setEnabled(enable);
        }
    }


    @Override
    public Consumer<DomainTypeDto> editAction() {
        return dto -> {
            // The holder keeps the live dto alongside a copy made by the copy constructor, which
            // cancelAction uses to restore the old values; refreshAll redraws the rows so the
            // edited one shows its editors.
            editableElementHolder = new EditableElementHolder<>(dto, new DomainTypeDto(dto));
            switchButtonsAfterEdition(false);
            dataProvider.refreshAll();
        };
    }

    @Override
    public Consumer<DomainTypeDto> removeAction() {
        return this::validateAndRemoveDomainTypeDto;
    }

    private void validateAndRemoveDomainTypeDto(DomainTypeDto dto) {
        // The presenter decides whether removal is allowed; a failed check opens an info dialog
        // with the mapped message instead of the confirmation dialog.
        DomainTypeValidationResultHolder domainTypeValidationHolder = presenter.isValidToRemove(dto);
        if (domainTypeValidationHolder.isValid()) {
            openConfirmRemovalDialog(dto);
        } else {
            InfoDialogBox.openInfoSmall(Messages.message("common.deleteNotAllowed"),
					getNotAllowedToRemoveMessage(domainTypeValidationHolder.getValidationStatus()));
        }
    }

    private void openConfirmRemovalDialog(DomainTypeDto dto) {
        ConfirmDialogBox.openConfirmSmallWithMessageAsHtml(Messages.message("common.confirmDelete"),
                Messages.message("domainDefinition.dt.remove.message", dto.getCode()),
                result -> {
                    // Removal runs only when the user confirms; declining leaves the grid and
                    // presenter unchanged.
                    if (result) {
                        removeType(dto);
                    }
                });
    }

    @Override
    public Consumer<DomainTypeDto> saveAction() {
        return dto -> {
            // When isValid fails, nothing is saved, no refresh runs and no event is posted.
            if (isValid()) {
                presenter.save(dto);
                refreshViewAfterEdition(false);
                eventBus.post(new DomainAddButtonEvent(true));
            }
        };
    }

    @Override
    public Consumer<DomainTypeDto> cancelAction() {
        return dto -> {
            // An existing row is restored from the copy taken in editAction, while a new unsaved
            // row is dropped from the grid items.
            if (!dto.isNew()) {
                dto.copy(editableElementHolder.getPreviousElement());
            } else {
                dataProvider.getItems().remove(dto);
            }
            // Cancelling a root type that leaves the grid empty clears the flag and asks the
            // presenter to remove the root, so the following refresh can show the missing-root
            // tag.
            if (dto.isRootType() && dataProvider.getItems().isEmpty()) {
                isLabelOfMissingRootVisible = false;
                presenter.removeRoot(dto);
            }
            refreshViewAfterEdition(false);
            eventBus.post(new DomainAddButtonEvent(true));
        };
    }

	@Override
	public boolean isReadMode() {
		// Read mode means no row is being edited, that is, no element holder exists.
		return Objects.isNull(editableElementHolder);
	}

	@Override
	public boolean isCurrentlyEdited(DomainTypeDto dto) {
		// Rows are matched to the edited element by comparing ids with Objects.equals, which
		// treats two null ids as equal.
		return Objects.nonNull(editableElementHolder) && editableElementHolder.isCurrentlyEdited(dto, (o1, o2) -> Objects.equals(o1.getId(), o2.getId()));
	}

    @Override
    FilterConfiguration[] createFilterConfiguration() {
        // Seven filters, one for each data column, leaving out the action column; the two date
        // columns use range filters.
        FilterConfiguration[] configuration = new FilterConfiguration[7];
        configuration[0] = new FilterConfiguration.Builder().columnId("code").create();
        configuration[1] = new FilterConfiguration.Builder().columnId("name").create();
        configuration[2] = new FilterConfiguration.Builder().columnId("typeNature").create();
        configuration[3] = new FilterConfiguration.Builder().columnId("modifiedBy").create();
        configuration[4] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("modifiedDate").create();
        configuration[5] = new FilterConfiguration.Builder().columnId("createdBy").create();
        configuration[6] = new DateFilterConfiguration.Builder().rangeFilter(true).columnId("createdDate").create();
        return configuration;
    }

    @Override
    void filter() {
        dataProvider.clearFilters();
        // The predicate reads the current filter values each time it runs, once per item.
        dataProvider.setFilter(this::matchesFilterValues);
    }

    private boolean matchesFilterValues(DomainTypeDto dto) {
        String codeFilter = normalizeFilterValue((String) grid.getFilterValue("code"));
        String nameFilter = normalizeFilterValue((String) grid.getFilterValue("name"));
        String typeFilter = normalizeFilterValue((String) grid.getFilterValue("typeNature"));
        // Each column matches by prefix on normalized values, so the code filter "ca" matches the
        // code "car". A missing type nature is passed as null to normalizeFilterValue, and the
        // user and date columns must match as well.
        return normalizeFilterValue(dto.getCode()).startsWith(codeFilter)
                && normalizeFilterValue(dto.getName()).startsWith(nameFilter)
                && normalizeFilterValue(Objects.isNull(dto.getTypeNature()) ? null : dto.getTypeNature().name()).startsWith(typeFilter)
                && matchesModifiedAndCreatedColumns(dto);
    }
}
