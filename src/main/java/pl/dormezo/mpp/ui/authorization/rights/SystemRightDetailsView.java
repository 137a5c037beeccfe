/*
 * Form for viewing, editing and creating one system right: a code field, a description area and a
 * two-column role picker, all bound by property name to a BeanValidationBinder. It switches
 * between read mode, with edit and remove buttons and read-only fields, and edit mode, with save
 * and cancel. Field values are loaded from the bean when the view is built and on cancel, and
 * written back only when save passes validation and the presenter's uniqueness check. A bean
 * without an id opens in edit mode.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

@SuppressWarnings({"unchecked"})
class SystemRightDetailsView extends AbstractPanelView {

    private static final Logger log = LoggerFactory.getLogger(SystemRightDetailsView.class);

    private static final long serialVersionUID = -7829884152838387456L;
    private static final int EDIT_FIELDS_WIDTH = 200;
    private static final int FIELDS_WIDTH = 300;
    private static final int BUTTONS_BETWEEN_COLUMNS_WIDTH = 42;

    private transient SystemRightDetailsPresenter presenter;
    private VerticalLayout mainLayout;
    private boolean editMode;

    private final transient SystemRightDto bean;
    // A copy of the bean's roles taken when the view opens; this copy, not the select's value, is
    // what save hands to the presenter.
    private transient Set<SystemRole> primaryRoles;
    private BeanValidationBinder<SystemRightDto> binder;

    private Button save;

    private Button cancelButton;
    private Button edit;
    private Button remove;

    private TextField codeField;
    private TextArea descriptionArea;
    private TwinColSelect<SystemRole> rolesSelect;

    SystemRightDetailsView(SystemRightDetailsPresenter presenter, SystemRightDto bean) {
        super(bean.isNewObject() ? Messages.message("settings.right.newRightTitle") : bean.getCode());
        this.presenter = presenter;
        this.bean = bean;
        // bean.getRoles() must not be null here, since the HashSet constructor rejects a null
        // collection.
        this.primaryRoles = new HashSet<>(bean.getRoles());
        // editMode must be set before initLayout, because createButtons already reads it through
        // switchButtons.
        this.editMode = bean.getId() == null;
        this.binder = new BeanValidationBinder<>(SystemRightDto.class);
        initLayout();
        addComponent(mainLayout);
        // readBean runs last because the fields are bound only inside initLayout; it fills the
        // fields without tying them to the bean, so edits stay in the fields until a write.
        binder.readBean(bean);
    }

    private void initLayout() {
        setSizeFull();
        setWidth(100, Unit.PERCENTAGE);
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        createButtons();
        createForm();
        // The fields exist only now, so their read-only state is set here rather than in createButtons.
        switchMode(editMode);
    }

    private void createForm() {
        Layout form = new FormLayout();

        addCodeField(form, Messages.message("settings.rights.properties.code"));
        addDescriptionField(form);

        mainLayout.addComponent(form);

        initRolesSelectComponent();
    }

    private void createButtons() {
        save = createSaveButton();
        addButton(save);
        cancelButton = createCancelButton();
        addButton(cancelButton);
        edit = createEditButton();
        addButton(edit);
        remove = createRemoveButton();
        addButton(remove);

        buildButtons();

        switchButtons();
    }

    private Button createSaveButton() {
        return PanelButtons.createDefaultSaveButton(event -> saveButtonAction());
    }

    // The fields are written first into a new bean, whose code is used for the duplicate check.
    // Only a free code writes them into the shown bean, so after a failed validation or a
    // duplicate the bean keeps its values and cancel shows them again.
    private void saveButtonAction() {
        SystemRightDto edited = new SystemRightDto();
        boolean isValid = binder.writeBeanIfValid(edited);
        if (isValid) {
            // The shown bean's id is passed so that saving an existing right under its own
            // unchanged code is not reported as a duplicate.
            if (presenter.isCodeUsed(edited.getCode(), bean.getId())) {
                Notification.show(Messages.message("settings.right.code.duplication"), Notification.Type.ERROR_MESSAGE);
            } else {
                binder.writeBeanIfValid(bean);
                presenter.save(bean, primaryRoles);
                // Read mode is restored after every successful save, including for a new right
                // that the presenter may already have navigated away from.
                switchMode(false);
            }
        } else {
            Notification.show(Messages.message("common.validation.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private Button createCancelButton() {
        return PanelButtons.createDefaultCancelButton(event -> undo());
    }

    private void undo() {
        // Reloading from the bean drops any unsaved text in the fields. A right without an id then
        // leaves the view; an existing one goes back to read mode.
        binder.readBean(bean);
        if (bean.getId() == null) {
            presenter.processBack();
        } else {
            switchMode(false);
        }
    }

    private Button createEditButton() {
        Button button = PanelButtons.createDefaultEditButton(event -> switchMode(true));
        button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return button;
    }

    private Button createRemoveButton() {
        return PanelButtons.createRemoveButtonWithShortcut(event -> remove());
    }

    private void remove() {
        // The code is HTML-escaped because the dialog caption is rendered as HTML.
        ConfirmDialogBox.openConfirmWithCaptionAsHtml(
                Messages.message("settings.right.delete.dialog.title"),
                Messages.message("settings.right.delete.dialog.msg", StringEscapeUtils.escapeHtml4(bean.getCode())),
                350, 130,
                result -> {
                    // Only a confirmed dialog deletes; a rejected one leaves the right unchanged.
                    if (result) {
                        presenter.remove(bean.getId());
                    }
                });
    }

    private void switchButtons() {
        save.setVisible(editMode);
        cancelButton.setVisible(editMode);
        edit.setVisible(!editMode);
        remove.setVisible(!editMode);
        // Remove is enabled only for a right whose bean holds no roles and for a user with the
        // modification right; this is re-evaluated on each mode switch.
        remove.setEnabled(isNoRightsAndHasHyperonStudioModificationRight());
    }

    private boolean isNoRightsAndHasHyperonStudioModificationRight() {
        return bean.getRoles().isEmpty() && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private void initRolesSelectComponent() {
        rolesSelect = new TwinColSelect<>();
        // The width fits two 300-pixel columns plus the 42-pixel strip of transfer buttons: 300 *
        // 2 + 42 = 642 pixels.
        rolesSelect.setWidth(FIELDS_WIDTH * 2 + BUTTONS_BETWEEN_COLUMNS_WIDTH, Unit.PIXELS);
        rolesSelect.setRows(0);
        rolesSelect.setItems(presenter.getAllRoles());
        rolesSelect.setItemCaptionGenerator(role -> role.getCode());
        binder.bind(rolesSelect, "roles");

        Panel rolesPanel = Panels.nestedPanel(Messages.message("settings.right.assignedRoles"));
        rolesSelect.setHeight(100, Unit.PERCENTAGE);
        rolesPanel.setHeight(100, Unit.PERCENTAGE);
        rolesPanel.setContent(rolesSelect);
        mainLayout.addComponent(rolesPanel);
        // Ratio 1 lets the roles panel fill the height left under the form.
        mainLayout.setExpandRatio(rolesPanel, 1F);
    }

    // Called at start-up, by the edit button, after a save and on cancel of an existing right, so
    // the buttons and the fields' read-only state always change together.
    private void switchMode(boolean mode) {
        editMode = mode;
        switchButtons();
        codeField.setReadOnly(!editMode);
        descriptionArea.setReadOnly(!editMode);
        rolesSelect.setReadOnly(!editMode);
    }

    private void addCodeField(Layout form, String title) {
        codeField = new TextField(title);
        codeField.setValueChangeMode(ValueChangeMode.EAGER);
        codeField.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        // With EAGER mode the code is upper-cased as it is typed. Setting the upper-cased value
        // fires one more change event, but that event's value is already upper-case: typing "ab"
        // sets "AB", and setting "AB" again does not change the value, so no further event
        // follows.
        codeField.addValueChangeListener(this::setNewValueToUpperCase);
        binder.bind(codeField, "code");
        form.addComponent(codeField);
    }

    private void setNewValueToUpperCase(HasValue.ValueChangeEvent<String> event) {
        event.getSource().setValue(event.getValue().toUpperCase());
    }

    private void addDescriptionField(Layout form) {
        descriptionArea = new TextArea(Messages.message("settings.rights.properties.description"));
        descriptionArea.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        descriptionArea.setRows(4);
        binder.bind(descriptionArea, "description");
        form.addComponent(descriptionArea);
    }

}
