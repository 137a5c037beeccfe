/*
 * Editable form for a profile. Code, description and default tag are bound to the base binder. A
 * ProfileConfigurationComponent that shares that binder holds the remaining settings, which are
 * enabled or disabled according to the chosen tag. Save validates the binder and writes it into a
 * new DTO for the presenter. Only if the presenter reports success are the same values written
 * into the displayed bean. Buttons are enabled only for users with modification rights.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;

public class DomainProfileEditorView extends AbstractDomainProfileView {

    private static final Logger log = LoggerFactory.getLogger(DomainProfileEditorView.class);
    private static final long serialVersionUID = -3662319985213649241L;
    private static final int EDIT_FIELDS_WIDTH = 200;

    private final transient DomainProfileEditorPresenter presenter;
    private TextField codeField;
    private TextArea descriptionField;
    private ComboBox<String> defaultTagField;
    private ProfileConfigurationComponent configurationComponent;

    DomainProfileEditorView(DomainProfileEditorPresenter presenter, DomainProfileDto bean) {
        super(bean);
        this.presenter = presenter;
        initComponents();
        // Fills the fields from the bean once every field is bound, since readBean sets only
        // bindings that already exist.
        binder.readBean(bean);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        initEditForm();
        addComponent(mainLayout);
    }

    @Override
    protected void createButtons() {
        addSaveProfileButton();
        addCancelButton();
        buildButtons();
    }

    private void addCancelButton() {
        Button cancelButton = PanelButtons.createDefaultCancelButton(event -> presenter.cancel());
        cancelButton.setDescription(Messages.message("common.cancel.tooltip"));
        cancelButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        addButton(cancelButton);
    }

    private void initEditForm() {
        AbstractLayout layout = new HorizontalLayout();
        FormLayout form = new FormLayout();
        addCodeField();
        addDescriptionField();
        addDefaultTag();
        form.addComponent(codeField);
        form.addComponent(descriptionField);
        form.addComponent(defaultTagField);
        layout.addComponent(form);
        configurationComponent = new ProfileConfigurationComponent(binder);
        layout.addComponent(configurationComponent);
        // Sets the initial enabled state while the combo box is still empty. The tag value set by
        // readBean later fires defaultTagChanges, which by then can reach configurationComponent
        // because it is created here first.
        configurationComponent.setupAccessibilityOfRelatedFieldsTo(defaultTagField.getValue());
        mainLayout.addComponent(layout);
        mainLayout.setExpandRatio(layout, 1);
    }

    private void addSaveProfileButton() {
        Button saveButton = PanelButtons.createDefaultSaveButton(event -> save());
        saveButton.setDescription(Messages.message("settings.profiles.tooltips.save"));
        saveButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        addButton(saveButton);
    }

    private void save() {
        if (binder.isValid()) {
            DomainProfileDto newBean = createNewBeanForSaving();
            if (presenter.save(newBean)) {
                // Only after the service has accepted the change are the same values written to
                // bean and the profile selector reloaded.
                writeToProperBean();
            }
        } else {
            Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Creates a new bean so that the edited bean's fields stay unchanged until the save call ends with success
     */
    private DomainProfileDto createNewBeanForSaving() {
        DomainProfileDto newBean = new DomainProfileDto();
        binder.writeBeanIfValid(newBean);
        // The used flag has no field in the form, so it is copied from the loaded bean to keep it
        // on the saved copy.
        newBean.setUsed(bean.isUsed());
        return newBean;
    }

    private void writeToProperBean() {
        binder.writeBeanIfValid(bean);
        presenter.refreshProfileComboBox();
    }

    private void addCodeField() {
        codeField = new TrimTextField(Messages.message("settings.profiles.properties.code"));
        codeField.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        codeField.setValueChangeMode(ValueChangeMode.EAGER);
        // EAGER mode fires on each keystroke, so the code is upper-cased as it is typed. Setting
        // the upper-cased value fires the listener once more, but then the value no longer
        // changes, which stops the loop.
        codeField.addValueChangeListener(event -> event.getSource().setValue(event.getValue().toUpperCase()));
        binder.bind(codeField, "code");
    }

    private void addDescriptionField() {
        descriptionField = new TextArea(Messages.message("settings.profiles.properties.description"));
        descriptionField.setWidth(EDIT_FIELDS_WIDTH, Unit.PIXELS);
        descriptionField.setRows(4);
        binder.bind(descriptionField, "description");
    }

    private void addDefaultTag() {
        defaultTagField = new ComboBox<>(Messages.message("settings.profiles.properties.defaultTag"));
        // The items are tag names only, because the bound property is the tag name string.
        defaultTagField.setItems(presenter.getAllTags().stream().map(TagDto::getName).collect(Collectors.toList()));
        defaultTagField.addValueChangeListener(this::defaultTagChanges);
        binder.forField(defaultTagField)
                .bind(DomainProfileDto::getDefaultTag,
                        DomainProfileDto::setDefaultTag);
    }

    /**
     * Runs on every selection change, including the one caused by readBean and clearing the box,
     * in which case the value is null.
     */
    private void defaultTagChanges(HasValue.ValueChangeEvent<String> val) {
        String defaultTag = val.getValue();
        configurationComponent.setupAccessibilityOfRelatedFieldsTo(defaultTag);
    }

}
