/*
 * Panel screen for one role: code and description shown either as read-only labels or as bound
 * edit fields, with two twin-column selects for the role's users and rights. A
 * BeanValidationBinder keeps the fields in step with the bean; editMode decides which buttons are
 * visible and whether the selects accept changes, and switchMode flips it and rebuilds the form.
 * Saving writes the binder into a copy, hands it to the presenter, then updates user memberships
 * against the users recorded when the bean was loaded, and reloads the view from the service by
 * code. Removal first asks for confirmation.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.CheckRightsUtil;

class SystemRoleManagementView extends AbstractPanelView {

    private static final Logger log = LoggerFactory.getLogger(SystemRoleManagementView.class);
    private static final long serialVersionUID = 2181969652876421267L;
    private static final int FIELDS_WIDTH = 300;
    private static final int BUTTONS_BETWEEN_COLUMNS_WIDTH = 42;

    private transient SystemRoleManagementPresenter presenter;
    /**
     * Users holding the role when the bean was last loaded; the baseline that a save compares the
     * selected users against.
     */
    private transient Set<SystemUser> assignedUsers;
    /**
     * The role on screen; after a successful save it is replaced by the edited copy.
     */
    private transient SystemRole bean;
    private BeanValidationBinder<SystemRole> systemRoleBinder;

    private VerticalLayout mainLayout;
    private FormLayout dataLayout;

    private Button saveButton;
    private Button removeButton;
    private Button editButton;
    private Button cancelButton;

    /**
     * True while the code, description and selects can be changed; new roles start in this mode.
     */
    private boolean editMode;

    private TwinColSelect<SystemUser> usersSelect;
    private TwinColSelect<SystemRightDto> rightsSelect;

    /**
     * editMode must be set before initComponents, which reads it for layout and buttons, and
     * initComponents must run before addBean, since readBean only fills fields that are already
     * bound.
     */
    SystemRoleManagementView(final SystemRoleManagementPresenter presenter, final SystemRole bean) {
        super(getCaption(bean));
        this.presenter = presenter;
        this.bean = bean;
        this.systemRoleBinder = new BeanValidationBinder<>(SystemRole.class);
        this.assignedUsers = new HashSet<>();
        this.editMode = bean.isNewObject();
        initComponents();
        addBean();
    }

    /**
     * A role with id zero gets the generic new role title; a stored role is captioned with its
     * code.
     */
    private static String getCaption(final SystemRole bean) {
        return bean.getId() == 0 ? message("settings.roles.newRoleTitle") : bean.getCode();
    }

    private void addBean() {
        // The users are copied into the view's own set, so the baseline stays a separate
        // collection from the bean's set.
        assignUsers(bean.getUsers());
        systemRoleBinder.readBean(bean);
    }

    private void assignUsers(final Set<SystemUser> users) {
        this.assignedUsers.clear();
        this.assignedUsers.addAll(users);
    }

    private void initComponents() {
        this.setSizeFull();
        this.mainLayout = Layouts.verticalLayoutWithoutSpacing();
        this.mainLayout.setSizeFull();
        // Spacing is switched on only in edit mode, matching switchMode.
        this.mainLayout.setSpacing(editMode);

        createButtons();

        this.dataLayout = new FormLayout();
        this.dataLayout.setMargin(false);
        // In read mode code and description are plain labels and are not bound, so only the
        // selects go through the binder.
        this.dataLayout.addComponent(editMode ? initEditForm() : createReadOnlyForm());
        this.mainLayout.addComponent(this.dataLayout);
        HorizontalLayout selectingLayout = Layouts.fullSizeHorizontalLayout();
        selectingLayout.setMargin(false);
        initUsersSelectComponent(selectingLayout);
        initRightsSelectComponent(selectingLayout);
        this.mainLayout.addComponent(selectingLayout);
        // The selects take all height left over after the form.
        this.mainLayout.setExpandRatio(selectingLayout, 1.0f);
        // Has to follow both select initialisers, because it dereferences both selects.
        updateFormFieldsEditingAllowed();
        this.addComponent(mainLayout);
    }

    private GridLayout createReadOnlyForm() {
        // Each addInfoValue call adds a caption and a value, filling one row; the two calls fill
        // the 2x2 grid.
        GridLayout readOnlyLayout = new GridLayout(2, 2);
        readOnlyLayout.setSpacing(true);

        addInfoValue(readOnlyLayout, message("settings.roles.properties.code"), bean.getCode());
        addInfoValue(readOnlyLayout, message("settings.roles.properties.description"), bean.getDescription());
        return readOnlyLayout;
    }

    private void addInfoValue(GridLayout layout, String caption, String value) {
        Label captionLabel = new Label(caption);
        captionLabel.setSizeUndefined();
        // A missing value is shown as an empty label rather than passed on as null.
        Label valueLabel = new Label(value == null ? "" : value);
        valueLabel.addStyleName(CSS.BOLD.getStyle());
        layout.addComponents(captionLabel, valueLabel);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
        layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
    }

    private FormLayout initEditForm() {
        FormLayout form = new FormLayout();
        form.addComponent(addCodeField());
        form.addComponent(addDescriptionArea());
        return form;
    }

    private TextField addCodeField() {
        TextField field = new TextField();
        field.setCaption(message("settings.roles.properties.code"));
        field.setWidth(FIELDS_WIDTH, Unit.PIXELS);
        // EAGER sends the value on every keystroke, so validation follows typing instead of
        // waiting for blur.
        field.setValueChangeMode(ValueChangeMode.EAGER);
        systemRoleBinder.bind(field, "code");
        return field;
    }

    private TextArea addDescriptionArea() {
        TextArea description = new TextArea(message("settings.roles.properties.description"));
        description.setRows(4);
        description.setWidth(FIELDS_WIDTH, Unit.PIXELS);
        systemRoleBinder.bind(description, "description");
        return description;
    }

    private void initUsersSelectComponent(HorizontalLayout selectingLayout) {
        usersSelect = new TwinColSelect<>();
        usersSelect.setCaption(message("settings.roles.assignedUsers"));
        usersSelect.setHeight(100, Unit.PERCENTAGE);
        usersSelect.setWidth(642, Unit.PIXELS);
        usersSelect.setRows(0);
        usersSelect.setItemCaptionGenerator(item -> item.getLogin());
        ListDataProvider<SystemUser> userProvider = initializeUsersSelectDataProvider();
        usersSelect.setDataProvider(userProvider);
        // Binding to the users property makes the right-hand column the role's user set, read by
        // readBean and written on save.
        systemRoleBinder.bind(usersSelect, "users");
        selectingLayout.addComponent(usersSelect);
        selectingLayout.setExpandRatio(usersSelect, 0.5f);

    }

    private ListDataProvider<SystemUser> initializeUsersSelectDataProvider() {
        // The provider wraps a mutable ArrayList so the presenter's users can be added to it;
        // refreshAll then tells listeners the items changed.
        ListDataProvider<SystemUser> userProvider = new ListDataProvider<>(new ArrayList<>());
        userProvider.getItems().addAll(presenter.getAllUsers());
        userProvider.refreshAll();
        return userProvider;
    }

    private void initRightsSelectComponent(HorizontalLayout selectingLayout) {
        rightsSelect = new TwinColSelect<>();
        rightsSelect.setCaption(message("settings.roles.assignedRights"));
        rightsSelect.setWidth(642, Unit.PIXELS);
        rightsSelect.setHeight(100, Unit.PERCENTAGE);
        rightsSelect.setRows(0);

        rightsSelect.setItemCaptionGenerator(item -> item.getCode());
        ListDataProvider<SystemRightDto> rightsDataProvider = initializeRightsSelectDataProvider();
        rightsSelect.setDataProvider(rightsDataProvider);
        // Binding to the rights property makes the selected rights part of the role written on
        // save.
        systemRoleBinder.bind(rightsSelect, "rights");
        selectingLayout.addComponent(rightsSelect);
        selectingLayout.setExpandRatio(rightsSelect, 0.5f);
    }

    private ListDataProvider<SystemRightDto> initializeRightsSelectDataProvider() {
        ListDataProvider<SystemRightDto> rightsDataProvider = new ListDataProvider<>(new ArrayList<>());
        rightsDataProvider.getItems().addAll(presenter.getAllRights());
        rightsDataProvider.refreshAll();
        return rightsDataProvider;
    }

    /**
     * Order matters: the flag flips first because the buttons, select state, rebuilt form and
     * spacing all read it; readBean runs last so freshly created fields are filled from the bean,
     * which also drops any unsaved edits.
     */
    private void switchMode() {
        this.editMode = !editMode;

        switchButtons();
        updateFormFieldsEditingAllowed();

        this.dataLayout.removeAllComponents();
        this.dataLayout.addComponent(editMode ? initEditForm() : createReadOnlyForm());

        this.mainLayout.setSpacing(editMode);
        systemRoleBinder.readBean(bean);
    }

    private void switchButtons() {
        this.saveButton.setVisible(editMode);
        this.cancelButton.setVisible(editMode);
        this.editButton.setVisible(!editMode);
        this.removeButton.setVisible(!editMode);
    }

    private void updateFormFieldsEditingAllowed() {
        this.usersSelect.setReadOnly(!editMode);
        this.rightsSelect.setReadOnly(!editMode);
    }

    /**
     * All four buttons are created, then switchButtons hides the pair that does not belong to the
     * current mode.
     */
    private void createButtons() {
        initButtonsRO();
        initButtonsRW();
        buildButtons();
        switchButtons();
    }

    private void initButtonsRO() {
        addEditButton();
        addRemoveButton();
    }

    private void initButtonsRW() {
        addSaveButton();
        addCancelButton();
    }

    private void addCancelButton() {
        cancelButton = PanelButtons.createDefaultCancelButton(event -> cancelButtonAction());
        cancelButton.setDescription(message("common.cancel.tooltip"));
        // Each of the four buttons is enabled only when the user holds the roles write right.
        cancelButton.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
        this.addButton(cancelButton);
    }

    /**
     * Fields are reset to the bean first; a new role then goes back to the previous view, while a
     * stored one is reloaded from the service by its code.
     */
    private void cancelButtonAction() {
        systemRoleBinder.readBean(bean);
        if (bean.isNewObject()) {
            presenter.processBack();
        } else {
            reloadBean();
        }
    }

    private void addSaveButton() {
        saveButton = PanelButtons.createDefaultSaveButton(event -> saveButtonAction());
        saveButton.setDescription(message("settings.roles.tooltips.save"));
        saveButton.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
        this.addButton(saveButton);
    }

    private void saveButtonAction() {
        // The fields are written into a copy, only when every binding validates. The copy becomes
        // the bean once saved, so a refused save leaves the bean, which cancel reloads by its code,
        // as it was.
        SystemRole edited = bean.copy();
        boolean isValid = systemRoleBinder.writeBeanIfValid(edited);
        if (isValid) {
            try {
                processSaveAction(edited);
            } catch (SystemRoleManagementService.SystemRoleExistsException e) {
                log.error("", e);
                // The rejected code is put into the localized message through its format
                // placeholder.
                String message = String.format(message("settings.roles.save.errorOverwrite"), edited.getCode());
                Notification.show(message, Notification.Type.ERROR_MESSAGE);
            }
        } else {
            Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void processSaveAction(SystemRole edited) {
        this.presenter.saveOrUpdate(edited);
        this.bean = edited;
        // The recorded baseline is compared with the users the binder wrote into the saved copy,
        // so only actual changes go to the user service.
        this.presenter.saveUserRoleRelations(assignedUsers, bean.getUsers(), bean);
        refresh();
    }

    /**
     * For a stored role refreshView replaces the main content with a freshly loaded view before
     * switchMode runs; while the id is still zero, refreshView does nothing and only switchMode
     * turns this view to read mode.
     */
    private void refresh() {
        refreshView();
        switchMode();
        Notification.show(message("settings.roles.save.success"), Notification.Type.HUMANIZED_MESSAGE);
    }

    private void addRemoveButton() {
        removeButton = PanelButtons.createRemoveButtonWithShortcut(event -> removeButtonAction());
        removeButton.setDescription(message("settings.roles.tooltips.remove"));
        // A role that still has users cannot be removed from here, whatever the user's rights.
        removeButton.setEnabled(bean.getUsers().isEmpty() && CheckRightsUtil.hasSysConfigRolesWRight());
        removeButton.addStyleName("mpp-button");
        this.addButton(removeButton);
    }

    private void removeButtonAction() {
        String title = message("settings.roles.deletePopup.title");
        // Characters such as < and & in the code are turned into entities before the text goes
        // into the dialog.
        String codeValue = StringEscapeUtils.escapeHtml4(bean.getCode());
        String message = message("settings.roles.deletePopup.message", codeValue);
        ConfirmDialogBox.openConfirmSmallDialog(title, message, this::handleRemoveButtonResult);
    }

    private void handleRemoveButtonResult(boolean result) {
        if (result) {
            try {
                // On success the presenter has already navigated to the role list; a role still in
                // use throws before that navigation, so this view stays with an error.
                this.presenter.remove(bean);
                Notification.show(message("settings.roles.delete.success"), Notification.Type.HUMANIZED_MESSAGE);
            } catch (SystemRoleManagementService.SystemRoleIsUsedException e) {
                log.error("", e);
                Notification.show(message("settings.roles.delete.errorRoleUsed"), Notification.Type.ERROR_MESSAGE);
            }
        }
    }

    private void addEditButton() {
        editButton = PanelButtons.createDefaultEditButton(event -> switchMode());
        editButton.setDescription(message("settings.roles.tooltips.edit"));
        editButton.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
        this.addButton(editButton);
    }

    private void refreshView() {
        // Only roles with a nonzero id are reloaded from the service.
        if (bean.getId() != 0) {
            String title = bean.getCode();
            setTitle(createTitleLabel(title).getValue());
            if (!title.equals(bean.getCode())) {
                bean.setCode(title);
            }
            reloadBean();
        }
    }

    private void reloadBean() {
        // Looked up by code, so the bean must carry the code that was stored; after a save it is
        // the edited copy, which holds it.
        presenter.reloadSystemRoleManagerView(bean.getCode());
    }

    private static Label createTitleLabel(final String text) {
        return new Label(text);
    }

}
