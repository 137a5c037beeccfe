/*
 * Builds the definition section of a parameter details screen inside an accordion section: a bar
 * of action buttons, a code field for new parameters, a description, region and category row, flag
 * checkboxes with sort options, the levels editor, and either the aliases or the master of the
 * parameter. Nearly every action and every state check is delegated to the ParameterDetailsView
 * passed in, and the editable fields are bound through the view's binder to ParameterDto
 * properties. Buttons are created once in init, while refresh clears the body, rebuilds it and
 * then applies archive or default button states. Each rebuild creates a fresh EventBus linking the
 * sort component, the levels component and this section, so a
 * RefreshParameterDetailsDefinitionEvent swaps the sort layout in place.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Optional;

import org.vaadin.alump.ckeditor.CKEditorConfig;
import org.vaadin.alump.ckeditor.CKEditorTextField;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.Lines;
import pl.dormezo.hyperon.ui.event.RefreshParameterDetailsDefinitionEvent;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parametrization.RegionComponent;
import pl.dormezo.mpp.ui.mp.parametrization.TagListComponent;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.AccordionSectionOptions;
import pl.dormezo.mpp.util.ui.CKEditorHonoringNewLines;
import pl.dormezo.mpp.utils.validation.ParFunValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

class DataDefinitionComponent extends AccordionSection {

    /**
     * Resolved once when the class is loaded and used as the title of the description editor
     * dialog.
     */
    private static final String COMMON_COLUMN_DESC_MESSAGE = Messages.message("common.column.description");
    private static final long serialVersionUID = -6801904700682547301L;
    /**
     * Built once in init and shared by every description editor opened from this section.
     */
    private CKEditorConfig editorConfig;
    private ParameterDetailsView view;

    /**
     * The accordion body; the constructor casts it, so the options must carry a VerticalLayout
     * body or construction fails with a ClassCastException.
     */
    private VerticalLayout definitionLayout;

    private Button saveButton;
    private Button cancelButton;
    private Button editButton;
    private Button toDashboardButton;
    private Button cloneButton;
    private Button historyButton;
    private Button importButton;
    private Button exportButton;
    private PopupButton additionalActionBtn;
    private Button editCodeButton;
    private Button removeButton;
    private Button addSlaveButton;
    private Button findUsagesButton;
    private Button archiveRestoreButton;

    /**
     * Replaced on every rebuild, so the validation methods and the cacheable listener always reach
     * the component currently on screen.
     */
    private LevelsComponent levelsComponent;
    private TextField codeTextField;
    private Label createdDescriptionLabel;

    private CheckBox nullableCheckBox;
    private CheckBox cacheableCheckBox;
    private CheckBox distinctCheckBox;
    private CheckBox externalSourceCheckBox;
    /**
     * Both references are kept so onEvent can find the current sort layout and its container and
     * swap one for the other.
     */
    private AbstractLayout sortMethodsLayout;
    private Layout firstRowDefinition;

    /**
     * The body is captured before init because addComponents, reached from init, fills it
     * directly.
     */
    DataDefinitionComponent(ParameterDetailsView view, AccordionSectionOptions options) {
        super(options);
        this.definitionLayout = (VerticalLayout) options.getBody();
        init(view);
    }

    /**
     * The view must be stored before the buttons are built, since createAdditionalActions already
     * asks it whether the parameter is archived. init sets no button visibility or enabled state;
     * that only happens in refresh.
     */
    private void init(ParameterDetailsView view) {
        this.view = view;
        this.editorConfig = createDescriptionConfig();
        createButtons();
        if (view.isSlaveParameter()) {
            addTag(Messages.message("parametrization.parameters.details.slave"));
        }
        addComponents();
    }

    /**
     * The five buttons placed in the popup (edit code, remove, add slave, find usages, archive
     * restore) must be created before createAdditionalActions, which adds them to the popup
     * content; they are not added to the section bar themselves. The clipboard button receives the
     * parameter code as it is at construction.
     */
    private void createButtons() {
        saveButton = createSaveButton();
        addSectionButton(saveButton);
        cancelButton = createCancelButton();
        addSectionButton(cancelButton);
        editButton = createEditButton();
        addSectionButton(editButton);
        toDashboardButton = createDashboardButton();
        addSectionButton(toDashboardButton);
        cloneButton = createCloneButton();
        addSectionComponent(cloneButton);
        historyButton = createHistoryButton();
        addSectionButton(historyButton);
        exportButton = createExportButton();
        addSectionButton(exportButton);
        importButton = createImportButton();
        addSectionButton(importButton);
        editCodeButton = createEditCodeButton();
        removeButton = createRemoveButton();
        addSlaveButton = createAddSlaveButton();
        findUsagesButton = createFindUsagesButton();
        archiveRestoreButton = createArchiveRestoreButton();
        additionalActionBtn = createAdditionalActions();
        addSectionButton(additionalActionBtn);
        addCopyToClipboardButton(
                view.getParameterCode(),
                Messages.message("common.clipboard.button.description", Messages.message("common.clipboard.parameter.description"))
        );
    }

    private Button createSaveButton() {
        return PanelButtons.createDefaultSaveButton(
                event -> view.saveParameter(true)
        );
    }

    private Button createCancelButton() {
        return PanelButtons.createDefaultCancelButton(
                event -> view.cancelChanges()
        );
    }

    private Button createEditButton() {
        Button editBtn = PanelButtons.createDefaultEditButton(
                event -> view.startEditing(true)
        );
        editBtn.setDescription(Messages.message("parametrization.parameters.tooltips.editDefinition"));
        return editBtn;
    }

    private Button createDashboardButton() {
        return PanelButtons.createDashboardButton(
                Messages.message("parametrization.parameters.dashboard"),
                event -> view.saveToDashboard()
        );
    }

    private Button createCloneButton() {
        Button duplicateBtn = PanelButtons.createDuplicateButton(event ->
                view.copyParameter());
        duplicateBtn.setDescription(Messages.message("parametrization.parameters.clone.tooltip"));
        return duplicateBtn;
    }

    private Button createHistoryButton() {
        Button historyBtn = PanelButtons.createHistoryButton(event ->
                view.showHistory());
        historyBtn.setDescription(Messages.message("parametrization.parameters.history.tooltip"));
        return historyBtn;
    }

    /**
     * The enabled state set here is based only on the role check; refresh later overwrites it
     * through setButtonsEnabledByWriteAccessRights or setInArchiveMode.
     */
    private Button createEditCodeButton() {
        Button button = PanelButtons.createEditCodeButton(
                clickEvent -> view.showEditCodeDialog());
        button.setDescription(Messages.message("parametrization.parameters.editCodePopup.title"));
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button createExportButton() {
        return PanelButtons.createExportButton(
                event -> view.exportParameter()
        );
    }

    private Button createImportButton() {
        return PanelButtons.createImportButton(
                event -> view.importParameter()
        );
    }

    private Button createRemoveButton() {
        return PanelButtons.createRemoveButton(
                event -> view.removeParameter()
        );
    }

    /**
     * The caption string comes from ButtonStylesProvider together with the icon, and
     * setCaptionAsHtml(true) makes Vaadin interpret it as HTML instead of showing it as plain
     * text.
     */
    private Button createAddSlaveButton() {
        String buttonLabel = ButtonStylesProvider.getIconStyle(
                Icon.ALIAS,
                Messages.message("parametrization.parameters.details.add.slave")
        );
        Button newAddSlaveButton = Buttons.linkButton(buttonLabel);
        newAddSlaveButton.setCaptionAsHtml(true);
        newAddSlaveButton.setDescription(Messages.message("parametrization.parameters.details.add.slave.description"));
        newAddSlaveButton.addClickListener(clickEvent -> view.addSlave());

        return newAddSlaveButton;
    }

    private Button createFindUsagesButton() {
        return PanelButtons.createFindUsagesButton(
                clickEvent -> view.findUsages());
    }

    private Button createArchiveRestoreButton() {
        Button restoreButton = Buttons.linkButton(Icon.REFRESH, Messages.message("parametrization.parameters.archivePublish"));
        restoreButton.setDescription(Messages.message("parametrization.parameters.archivePublish.tooltip"));
        restoreButton.addClickListener(event -> view.restoreParameter());

        return restoreButton;
    }

    /**
     * Which buttons sit in the popup is decided once, here; the restore button is included only if
     * the parameter was archived when the section was built, and later mode switches only change
     * the visibility or enabled state of buttons already present.
     */
    private PopupButton createAdditionalActions() {
        PopupButton newAdditionalActionBtn = CommonButtons.additionalPanelBtn();
        VerticalLayout popupLayout = (VerticalLayout) newAdditionalActionBtn.getContent();
        popupLayout.addComponent(editCodeButton);
        if (view.isArchivedParameter()) {
            popupLayout.addComponent(archiveRestoreButton);
        }
        popupLayout.addComponent(addSlaveButton);
        popupLayout.addComponent(findUsagesButton);
        popupLayout.addComponent(removeButton);
        return newAdditionalActionBtn;
    }

    /**
     * Archive mode keeps the parameter read-only: save and cancel are hidden, editing, cloning,
     * code editing, import, removal and slave creation are disabled, export stays usable, and
     * restore depends on the combined write-access check. The popup button and the history
     * button's enabled state are left as they were.
     */
    private void setInArchiveMode() {
        cancelButton.setVisible(false);
        saveButton.setVisible(false);
        editButton.setVisible(true);
        editButton.setEnabled(false);
        toDashboardButton.setVisible(false);
        cloneButton.setEnabled(false);
        editCodeButton.setVisible(true);
        editCodeButton.setEnabled(false);
        importButton.setEnabled(false);
        exportButton.setVisible(true);
        exportButton.setEnabled(true);
        removeButton.setVisible(true);
        removeButton.setEnabled(false);
        historyButton.setVisible(true);
        addSlaveButton.setEnabled(false);

        archiveRestoreButton.setVisible(true);
        archiveRestoreButton.setEnabled(hasWriteAccess());
    }

    /**
     * Example: not edited, not new, no entries edited, with write access gives canBeClicked true,
     * so edit, edit code and export are visible, dashboard, clone and history are enabled, and add
     * slave is visible unless the parameter is a slave. While editing, save and cancel appear and
     * everything guarded by canBeClicked is hidden or disabled.
     */
    private void setInDefaultMode() {
        boolean isEdited = view.isEdited();
        boolean isNew = view.isNewParameter();
        boolean areEntriesEdited = view.areEntriesEdited();
        boolean isSlave = view.isSlaveParameter();

        cancelButton.setVisible(isEdited);
        saveButton.setVisible(isEdited);
        if (isEdited) {
            // The Alt+S shortcut is bound only while save is visible and removed otherwise, so the
            // key combination cannot trigger a hidden save.
            saveButton.setClickShortcut(ShortcutAction.KeyCode.S, ShortcutAction.ModifierKey.ALT);
        } else {
            saveButton.removeClickShortcut();
        }

        // Actions that navigate away or change the parameter are blocked while either the
        // definition or its entries have unsaved edits.
        boolean canBeClicked = !isEdited && !areEntriesEdited;
        additionalActionBtn.setEnabled(canBeClicked);

        editButton.setVisible(canBeClicked);
        editCodeButton.setVisible(canBeClicked);
        exportButton.setVisible(!isEdited && !isNew);
        toDashboardButton.setEnabled(!isNew && canBeClicked);

        // Cloning additionally needs the combined write access; without it the button is disabled
        // regardless of editing state.
        if (hasWriteAccess()) {
            cloneButton.setEnabled(!isNew && canBeClicked);
        } else {
            cloneButton.setEnabled(false);
        }

        // This call overrides the role-only enabled state set when the edit code button was
        // created; import also stays disabled for a parameter not yet saved.
        setButtonsEnabledByWriteAccessRights(hasWriteAccess(), isNew);

        // The enabled state of remove is only updated when it is visible; a hidden button keeps
        // whatever enabled value it had.
        removeButton.setVisible(!isNew);
        if (removeButton.isVisible()) {
            removeButton.setEnabled(hasWriteAccess());
        }

        historyButton.setEnabled(!isNew && canBeClicked);
        // Restore belongs to archive mode only, so it is hidden here even when it sits in the
        // popup.
        archiveRestoreButton.setVisible(false);

        // A slave parameter cannot receive slaves, so the button is hidden for slaves and also
        // during edits.
        addSlaveButton.setVisible(!isSlave && canBeClicked);
        if (addSlaveButton.isVisible()) {
            addSlaveButton.setEnabled(hasWriteAccess());
        }
    }

    private void setButtonsEnabledByWriteAccessRights(boolean hasWriteAccess, boolean isNew) {
        saveButton.setEnabled(hasWriteAccess);
        cancelButton.setEnabled(hasWriteAccess);
        editButton.setEnabled(hasWriteAccess);
        editCodeButton.setEnabled(hasWriteAccess);
        importButton.setEnabled(hasWriteAccess && !isNew);
    }

    /**
     * Both the view's own write access and the studio modification role must be granted. The
     * region component, by contrast, is given only view.hasWriteAccess.
     */
    private boolean hasWriteAccess() {
        return view.hasWriteAccess() && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    /**
     * Rows are appended in display order: optional code field, description/region/category row,
     * flags and sort row, levels, then aliases or master, with horizontal lines between them.
     */
    private void addComponents() {
        if (view.isEdited()) {
            // Only a parameter that is both in edit mode and new gets an inline code field;
            // existing codes are changed through the edit code dialog.
            getCodeTextField(view.isNewParameter()).ifPresent(this::createCodeLayout);
        }

        // A new bus is made per rebuild, so components from an earlier rebuild stay on the
        // discarded bus and no longer receive its events.
        EventBus eventBus = new EventBus(); // Shared by the sort and levels components
        definitionLayout.addComponent(createParameterDefinitionFirstRow());
        definitionLayout.addComponent(Lines.buildHorizontalLine());
        definitionLayout.addComponent(createParameterDefinitionSecondRow(eventBus));
        definitionLayout.addComponent(Lines.buildHorizontalLine());
        // The levels component gets the same bus, but unlike the sort component it is not
        // registered on it here.
        createParameterLevelsComponent(eventBus);
        definitionLayout.addComponent(levelsComponent);
        if (!view.isSlaveParameter()) {
            //show aliases
            AliasesComponent component = new AliasesComponent(view, view.getAliases());
            AbstractLayout aliasesLayout = component.build();
            // The aliases component may return no layout, in which case neither the separator nor
            // the aliases are added.
            if(aliasesLayout != null) {
                definitionLayout.addComponent(Lines.buildHorizontalLine());
                definitionLayout.addComponent(aliasesLayout);
            }
        } else {
            //show master
            definitionLayout.addComponent(Lines.buildHorizontalLine());
            MasterComponent component = new MasterComponent(view);
            definitionLayout.addComponent(component.build());
        }
    }

    private void createCodeLayout(TextField textField) {
        Layout codeLayout = new HorizontalLayout();
        addLabel(codeLayout, Messages.message("common.column.code"));
        codeLayout.addComponent(textField);

        definitionLayout.addComponent(codeLayout);
    }

    /**
     * Returns an empty Optional for existing parameters, which makes addComponents skip the code
     * row.
     */
    private Optional<TextField> getCodeTextField(boolean newParam) {
        return newParam ? Optional.of(getCodeTextField()) : Optional.empty();
    }

    /**
     * The field is created and bound only once and reused across rebuilds, so its binding and its
     * two validators are attached to the binder a single time however often refresh runs.
     * validateCode is registered before validateMasterCode.
     */
    private TextField getCodeTextField() {
        if (codeTextField == null) {
            codeTextField = new TextField();
            codeTextField.addStyleName("param-title");
            view.getBinder()
                    .forField((HasValue) codeTextField)
                    .withValidator(
                            (Validator<Object>) (value, context) -> validateCode((String) value)
                    )
                    .withValidator(
                            (Validator<Object>) (value, context) -> validateMasterCode((String) value))
                    .bind(
                            dto -> ((ParameterDto) dto).getCode(),
                            (dto, value) -> ((ParameterDto) dto)
                                    .setCode((String) value)
                    );
        }
        return codeTextField;
    }

    private ValidationResult validateCode(String code) {
        try {
            // A null value is passed on as an empty string, and any ValidationException from the
            // checker becomes the error shown on the field with its message.
            ParFunValidator.checkCode(code == null ? "" : code);
        } catch (ValidationException e) {
            return ValidationResult.error(e.getMessage());
        }
        return ValidationResult.ok();
    }

    private ValidationResult validateMasterCode(String code) {
        // Only applies to slave parameters: a slave whose code equals its master's code is
        // rejected.
        if(view.isSlaveParameter() && code.equals(view.getMasterCode())){
            return ValidationResult.error(Messages.message("parametrization.parameters.master.slave.code.equals.error"));
        }
        return ValidationResult.ok();
    }

    private void addLabel(Layout layout, String value) {
        Label l = new Label(value);
        layout.addComponent(l);
        // An undefined size lets the label take the width of its text next to the field.
        l.setSizeUndefined();
    }

    /**
     * The description takes the left part of a full-width row and the region and category pickers
     * share a CSS layout on its right.
     */
    private HorizontalLayout createParameterDefinitionFirstRow() {
        HorizontalLayout row = new HorizontalLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row.setHeightUndefined();
        row.setMargin(false);
        Component descriptionField = createDescriptionField();
        RegionComponent regionField = createRegionComponent();
        TagListComponent categoryComponent = createCategoryComponent();
        CssLayout regionAndTagLayout = new CssLayout();
        regionAndTagLayout.setStyleName("region-and-tag-layout");
        regionAndTagLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        regionAndTagLayout.addComponent(regionField);
        regionAndTagLayout.addComponent(categoryComponent);


        row.addComponent(descriptionField);
        row.addComponent(regionAndTagLayout);
        return row;
    }

    /**
     * The flag decides the CSS style name of the row; the second row passes false and so gets the
     * "param-first-row" style.
     */
    private Layout createCustomFirstRowLayout(boolean rightAlign) {
        CssLayout row = new CssLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (rightAlign) {
            row.addStyleName("param-first-row-universal-sizing");
        } else {
            row.addStyleName("param-first-row");
        }
        return row;
    }

    /**
     * The editable flag passed to the tag list reflects view.isEdited() at the moment the row is
     * built; a later change needs a refresh to take effect.
     */
    private TagListComponent createCategoryComponent() {
        return new TagListComponent(
                view.getAllCategories(),
                view.getParameter().getCategories(),
                80f,
                view.isEdited());
    }

    /**
     * In edit mode an edit button next to the description opens the editor dialog; outside edit
     * mode only the label is shown. The description text is captured once, when the row is built,
     * and that value is handed to the editor.
     */
    private Component createDescriptionField() {
        VerticalLayout verticalLayout = Layouts.verticalLayoutWithoutSpacing();
        verticalLayout.setStyleName("param-first-row-description-layout");
        Label descriptionTitle = Labels.smallText(Messages.message("common.column.description"));
        verticalLayout.addComponent(descriptionTitle);

        createdDescriptionLabel = getDescriptionLabel();
        String desc = getDescriptionValue();
        setupValueForDescriptionLabel(desc);

        if (view.isEdited()) {
            Button editDetailsButton = CommonButtons.createEditBtn(event ->
                    createDescriptionEditPanel(desc));

            verticalLayout.addComponent(new HorizontalLayout(createdDescriptionLabel, editDetailsButton));
        } else {
            verticalLayout.addComponent(createdDescriptionLabel);
        }
        return verticalLayout;
    }

    /**
     * A null or empty description shows the "none" message in italics. The label is reused, so the
     * italic style must be removed again once real text is shown.
     */
    private void setupValueForDescriptionLabel(String desc) {
        if (Strings.isNullOrEmpty(desc)) {
            createdDescriptionLabel.setValue(Messages.message("common.none"));
            createdDescriptionLabel.addStyleName("italic-font");
        } else {
            createdDescriptionLabel.setValue(desc);
            createdDescriptionLabel.removeStyleName("italic-font");
        }
    }

    /**
     * Outside edit mode a missing description becomes an empty string; in edit mode null is passed
     * through unchanged to the label setup and the editor.
     */
    private String getDescriptionValue() {
        String desc = view.getParameter().getDescription();
        if (!view.isEdited() && desc == null) {
            desc = "";
        }
        return desc;
    }

    /**
     * Outside edit mode the CKEditor field shows its content without the editing toolbar.
     */
    private CKEditorTextField createEditorFor(String desc) {
        CKEditorTextField descField = new CKEditorHonoringNewLines(editorConfig, desc);
        descField.setHeight(100, Sizeable.Unit.PERCENTAGE);
        descField.setViewWithoutEditor(!view.isEdited());
        return descField;
    }

    /**
     * Spell checking, the element path bar and resizing are turned off, the toolbar layout is
     * passed to CKEditor as raw extra configuration, and enter mode BR makes Enter insert a line
     * break instead of a new paragraph.
     */
    private CKEditorConfig createDescriptionConfig() {
        CKEditorConfig descriptionConfig = new CKEditorConfig();
        descriptionConfig.disableSpellChecker();
        descriptionConfig.disableElementsPath();
        descriptionConfig.addExtraConfig("toolbar_Custom", "[ {name: 'insertMy', items: ['Image']}]");
        descriptionConfig.addExtraConfig("toolbarGroups",
                "[ { name: 'paragraph',   groups: [ 'list', 'indent', 'blocks', 'align' ] },\n" +
                        "{ name: 'tools' },\n" +
                        "'',\n" +
                        "{ name: 'styles' },\n" +
                        "{ name: 'colors' },\n" +
                        "] ");
        descriptionConfig.disableResizeEditor();
        descriptionConfig.setEnterMode("BR");
        return descriptionConfig;
    }

    /**
     * Each click builds a fresh editor and binds it to the description property through the view's
     * binder. The label is updated only when the dialog is confirmed and the editor holds a
     * non-null value; declining leaves the label as it was.
     */
    private void createDescriptionEditPanel(String description) {
        CKEditorTextField descField = createEditorFor(description);

        Panel scrollPanel = Panels.nestedPanel(descField);
        scrollPanel.setSizeFull();

        view.getBinder().forField((HasValue) descField)
                .bind(
                        dto -> ((ParameterDto) dto).getDescription(),
                        (dto, value) -> ((ParameterDto) dto)
                                .setDescription((String) value)
                );

        ConfirmDialogBox.openConfirm(
                COMMON_COLUMN_DESC_MESSAGE, scrollPanel, null, result -> {
                    if (result && descField.getValue() != null) {
                        setupValueForDescriptionLabel(descField.getValue());
                    }
                });
    }

    /**
     * Created once and reused across rebuilds; HTML content mode is needed because the description
     * produced by the rich-text editor contains markup.
     */
    private Label getDescriptionLabel() {
        if (createdDescriptionLabel == null) {
            createdDescriptionLabel = new Label();
            createdDescriptionLabel.setContentMode(ContentMode.HTML);
            createdDescriptionLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
            createdDescriptionLabel.addStyleName("description-text");
        }
        return createdDescriptionLabel;
    }

    /**
     * The provider receives suppliers instead of values, so the region component reads the view's
     * current editing, new, archived and write-access state whenever it asks.
     */
    private RegionComponent createRegionComponent() {
        VisibilityInfoProvider visibilityInfoProvider = new VisibilityInfoProvider(
                () -> view.isEdited(),
                () -> view.isNewParameter(),
                () -> view.isArchivedParameter(),
                () -> view.hasWriteAccess());
        return new RegionComponent(
                visibilityInfoProvider,
                view.getParameter().getRegionString(),
                event -> view.changeRegion());
    }

    /**
     * The four flag checkboxes and the sort layout go into one CSS row. Both the sort component
     * and this section are registered on the bus, so onEvent receives refresh events posted there.
     */
    private Layout createParameterDefinitionSecondRow(EventBus eventBus) {
        HorizontalLayout row = new HorizontalLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Layout leftSide = createCustomFirstRowLayout(false);
        leftSide.addComponent(getNullableCheckBox());
        leftSide.addComponent(getCacheableCheckBox());
        leftSide.addComponent(getDistinctCheckBox());
        leftSide.addComponent(getExternalSourceCheckBox());

        SortComponent sortComponent = new SortComponent(view, eventBus);
        eventBus.register(sortComponent);
        eventBus.register(this);
        sortMethodsLayout = sortComponent.build();

        leftSide.addComponent(sortMethodsLayout);

        // Stored so onEvent knows which container holds the sort layout to be replaced.
        firstRowDefinition = leftSide;

        row.addComponent(leftSide);
        return row;
    }

    /**
     * Swaps the current sort layout for the content carried by the event and then remembers the
     * new one, so the next event replaces the right component.
     */
    @Subscribe
    public void onEvent(RefreshParameterDetailsDefinitionEvent event) {
        //replace sort section
        AbstractLayout newSortMethodLayout = event.getContent();
        firstRowDefinition.replaceComponent(sortMethodsLayout, newSortMethodLayout);
        sortMethodsLayout = newSortMethodLayout;
    }

    /**
     * Created and bound once; despite its label this box is bound to the dto's matchRequired
     * property. Its enabled state is recomputed on every call because the same box is reused
     * across rebuilds.
     */
    private CheckBox getNullableCheckBox() {
        if (nullableCheckBox == null) {
            nullableCheckBox = new CheckBox(Messages.message("parametrization.parameters.properties.nullable"));
            view.getBinder().forField((HasValue) nullableCheckBox)
                    .bind(
                            dto -> ((ParameterDto) dto).isMatchRequired(),
                            (dto, value) -> ((ParameterDto) dto)
                                    .setMatchRequired((Boolean) value));
        }
        nullableCheckBox.setEnabled(view.isEdited());
        return nullableCheckBox;
    }

    private CheckBox getCacheableCheckBox() {
        if (cacheableCheckBox == null) {
            cacheableCheckBox = new CheckBox(Messages.message("parametrization.parameters.properties.quickAccessCacheable"));
            view.getBinder().forField((HasValue) cacheableCheckBox)
                    .bind(
                            dto -> ((ParameterDto) dto).isCacheable(),
                            (dto, value) -> ((ParameterDto) dto)
                                    .setCacheable((Boolean) value));
            // Added only once, together with the binding, so reusing the box on later rebuilds
            // does not stack listeners.
            cacheableCheckBox.addValueChangeListener(this::handleCacheableChange);
        }
        cacheableCheckBox.setEnabled(view.isEdited());
        return cacheableCheckBox;
    }

    /**
     * Changes arriving while not in edit mode are ignored entirely. Example: the user unchecks the
     * box, a warning dialog opens and the levels refresh at once; if the user declines, the old
     * value true is restored, which fires this listener again, and with the new value true no
     * dialog opens and the levels refresh a second time.
     */
    private void handleCacheableChange(HasValue.ValueChangeEvent event) {
        if (view.isEdited()) {
            if (!(Boolean) event.getValue()) {
                ConfirmDialogBox.openConfirm(
                        Messages.message("parametrization.tags.unsavedChanges.title"),
                        new Label(
                                Messages.message("parametrization.parameters.properties.quickAccessCacheable.off.warning.message"),
                                ContentMode.HTML),
                        350,
                        230,
                        result -> {
                            if (!result) {
                                cacheableCheckBox.setValue((Boolean) event.getOldValue());
                            }
                        });
            }
            levelsComponent.refresh();
        }
    }

    private CheckBox getDistinctCheckBox() {
        if (distinctCheckBox == null) {
            distinctCheckBox = new CheckBox(Messages.message("parametrization.parameters.properties.distinct"));
            view.getBinder().forField((HasValue) distinctCheckBox)
                    .bind(
                            dto -> ((ParameterDto) dto).isDistinct(),
                            (dto, value) -> ((ParameterDto) dto)
                                    .setDistinct((Boolean) value));
        }
        distinctCheckBox.setEnabled(view.isEdited());
        return distinctCheckBox;
    }

    private CheckBox getExternalSourceCheckBox() {
        // The listener reports every value change of the box to the view so the external source
        // section can be shown or hidden, whether the change comes from the user or from
        // elsewhere.
        if (externalSourceCheckBox == null) {
            externalSourceCheckBox = new CheckBox(Messages.message("parametrization.parameters.properties.external.source"));
            externalSourceCheckBox.addValueChangeListener(event ->
                    view.showExternalSourceComponent(event.getValue()));
            view.getBinder().forField((HasValue) externalSourceCheckBox)
                    .bind(
                            dto -> ((ParameterDto) dto).isExternalSource(),
                            (dto, value) -> ((ParameterDto) dto)
                                    .setExternalSource((Boolean) value));
        }
        externalSourceCheckBox.setEnabled(view.isEdited());
        return externalSourceCheckBox;
    }

    /**
     * A new levels component is made on every rebuild and shares that rebuild's event bus.
     */
    private void createParameterLevelsComponent(EventBus eventBus) {
        this.levelsComponent = new LevelsComponent(view, eventBus);
    }

    /**
     * Delegates to the levels component of the latest rebuild; the constructor has already built
     * one, so the field is set before these methods can be called.
     */
    boolean areLevelsDefinitionValid() {
        return levelsComponent.isValid();
    }

    boolean areOutputLevelsValid() {
        return levelsComponent.areOutputLevelsValid();
    }

    /**
     * Clears the body and rebuilds all rows before applying button states, because the button
     * rules read the view's current state, and the choice between archive and default mode is made
     * again on every call.
     */
    void refresh() {
        definitionLayout.removeAllComponents();
        addComponents();
        if (view.isArchivedParameter()) {
            setInArchiveMode();
        } else {
            setInDefaultMode();
        }
    }
}
